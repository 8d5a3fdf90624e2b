// Stand-in for React Native's resources: the tag key under which a view keeps its nativeID. It is
// an app-range id, so View.setTag takes it.
package com.facebook.react;

public final class R {
  private R() {}

  public static final class id {
    private id() {}

    public static final int view_tag_native_id = 0x7f0b0001;
  }
}
