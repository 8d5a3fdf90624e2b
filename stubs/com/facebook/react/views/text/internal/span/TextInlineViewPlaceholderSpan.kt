// Stand-in for React Native: the span a Text holds where an inline view sits, naming that view's
// React tag.
package com.facebook.react.views.text.internal.span

class TextInlineViewPlaceholderSpan(val reactTag: Int)
