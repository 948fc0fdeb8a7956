package io.github.miretia.engine

import android.view.View
import android.webkit.WebView

internal object NativeUIScrollHosting {
  /** True when [view] is hosted inside [webView], so it scrolls with the page. */
  fun owns(view: View, webView: WebView): Boolean =
    generateSequence(view.parent) { it.parent }.any { it === webView }
}
