// Stand-in for androidx.webkit.WebViewCompat under Robolectric, which has no WebView engine: keeps
// each WebView's message listeners and document-start scripts, and lets the page side post a
// message from an origin, delivered only when the listener's origin rules allow it.
package io.github.miretia.engine.stubs

import android.net.Uri
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.ScriptHandler
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import java.util.WeakHashMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter

@Implements(WebViewCompat::class)
class ShadowWebViewCompat {
  private class Channel(val rules: Set<String>, val listener: WebViewCompat.WebMessageListener)

  class DocumentStartScript(val script: String, val rules: Set<String>)

  companion object {
    private val channels = WeakHashMap<WebView, MutableMap<String, Channel>>()
    private val scripts = WeakHashMap<WebView, MutableList<DocumentStartScript>>()

    @Implementation
    @JvmStatic
    fun addWebMessageListener(
      webView: WebView,
      jsObjectName: String,
      allowedOriginRules: Set<String>,
      listener: WebViewCompat.WebMessageListener,
    ) {
      val named = channels.getOrPut(webView) { mutableMapOf() }
      require(jsObjectName !in named) { "$jsObjectName is already added" }
      named[jsObjectName] = Channel(allowedOriginRules.toSet(), listener)
    }

    @Implementation
    @JvmStatic
    fun addDocumentStartJavaScript(webView: WebView, script: String, allowedOriginRules: Set<String>): ScriptHandler {
      val entry = DocumentStartScript(script, allowedOriginRules.toSet())
      val kept = scripts.getOrPut(webView) { mutableListOf() }
      kept.add(entry)
      return ScriptHandler { kept.remove(entry) }
    }

    /** The document-start scripts that a document of [origin] would run, in the order added. */
    fun documentStartScripts(webView: WebView, origin: String): List<String> =
      scripts[webView].orEmpty().filter { allows(it.rules, origin) }.map { it.script }

    /**
     * The page's main frame at [origin] posts [message] on the object [jsObjectName]; false when
     * the WebView has no such object for that origin.
     */
    fun postMessage(webView: WebView, jsObjectName: String, origin: String, message: String): Boolean {
      val channel = channels[webView]?.get(jsObjectName)?.takeIf { allows(it.rules, origin) } ?: return false
      channel.listener.onPostMessage(webView, WebMessageCompat(message), Uri.parse(origin), true, NoReplies)
      return true
    }

    private fun allows(rules: Set<String>, origin: String) = "*" in rules || origin in rules

    @Resetter
    @JvmStatic
    fun reset() {
      channels.clear()
      scripts.clear()
    }
  }

  // The library never answers through the reply proxy.
  private object NoReplies : JavaScriptReplyProxy() {
    override fun postMessage(message: String) = throw UnsupportedOperationException()
    override fun postMessage(message: ByteArray) = throw UnsupportedOperationException()
  }
}
