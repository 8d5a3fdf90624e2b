// Stand-in for the NetEase Yidun captcha SDK: how one captcha check is set up.
package com.netease.nis.captcha;

import android.content.Context;

public final class CaptchaConfiguration {
  public enum LangType { LANG_ZH_CN, LANG_ZH_TW, LANG_EN }

  public final String captchaId;
  public final CaptchaListener listener;
  public final LangType languageType;
  public final boolean useDefaultFallback;
  public final Context context;

  private CaptchaConfiguration(Builder builder, Context context) {
    this.captchaId = builder.captchaId;
    this.listener = builder.listener;
    this.languageType = builder.languageType;
    this.useDefaultFallback = builder.useDefaultFallback;
    this.context = context;
  }

  public static final class Builder {
    private String captchaId;
    private CaptchaListener listener;
    private LangType languageType = LangType.LANG_ZH_CN;
    private boolean useDefaultFallback = true;

    public Builder captchaId(String captchaId) {
      this.captchaId = captchaId;
      return this;
    }

    public Builder listener(CaptchaListener listener) {
      this.listener = listener;
      return this;
    }

    public Builder languageType(LangType languageType) {
      this.languageType = languageType;
      return this;
    }

    public Builder useDefaultFallback(boolean useDefaultFallback) {
      this.useDefaultFallback = useDefaultFallback;
      return this;
    }

    public CaptchaConfiguration build(Context context) {
      return new CaptchaConfiguration(this, context);
    }
  }
}
