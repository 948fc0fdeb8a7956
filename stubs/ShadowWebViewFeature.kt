// Stand-in for androidx.webkit.WebViewFeature under Robolectric, which has no WebView engine: the
// two features that this stand-in engine provides (ShadowWebViewCompat) are supported.
package io.github.miretia.engine.stubs

import androidx.webkit.WebViewFeature
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(WebViewFeature::class)
class ShadowWebViewFeature {
  companion object {
    @Implementation
    @JvmStatic
    fun isFeatureSupported(feature: String): Boolean =
      feature == WebViewFeature.WEB_MESSAGE_LISTENER || feature == WebViewFeature.DOCUMENT_START_SCRIPT
  }
}
