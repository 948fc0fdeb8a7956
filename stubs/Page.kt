// Stand-in for the page that the WebView engine runs: no JavaScript runs here. The page side posts
// its messages on the channel (ShadowWebViewCompat) and reads the scripts that the library
// evaluates (ShadowEngineWebView): each one whose origin guard admits the page's origin is read as
// the runtime call it makes, with its callback for the page's answer.
package io.github.miretia.engine.stubs

import android.webkit.ValueCallback
import android.webkit.WebView
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.shadow.api.Shadow

class Page(private val webView: WebView, val origin: String = "https://localhost") {
  class Call(val name: String, val arguments: JSONArray, val callback: ValueCallback<String>?)

  private val document = UUID.randomUUID().toString().replace("-", "")
  private var sent = 0
  // The runtime keeps its id while the page stays loaded, also after close() removed its script.
  private val id by lazy { configuration().getString("id") }

  /** The configuration that the newest document-start script gives the runtime. */
  fun configuration(): JSONObject = ShadowWebViewCompat.documentStartScripts(webView, origin)
    .mapNotNull { call(it, null) }.last { it.name == "start" }.arguments.getJSONObject(0)

  /** Posts [request] with the key `<id>:<page>:<n>`, as the runtime does, and returns the key. */
  fun post(request: JSONObject, id: String = this.id): String {
    val key = "$id:$document:${++sent}"
    ShadowWebViewCompat.postMessage(
      webView, "nativeUIEngine", origin, JSONObject().put("key", key).put("request", request).toString(),
    )
    return key
  }

  /** The runtime calls of the scripts evaluated since the last time, in order. */
  fun calls(): List<Call> {
    val evaluations = Shadow.extract<ShadowEngineWebView>(webView).evaluations
    val taken = evaluations.toList()
    evaluations.clear()
    return taken.mapNotNull { evaluation ->
      val guard = GUARD.matchEntire(evaluation.script) ?: return@mapNotNull null
      val origins = JSONArray(guard.groupValues[1])
      if ((0 until origins.length()).none { origins.getString(it) == origin }) null
      else call(guard.groupValues[2], evaluation.callback)
    }
  }

  private companion object {
    val GUARD = Regex("""if \((\[.*?])\.includes\(location\.origin\)\) \{ (.*) }""", RegexOption.DOT_MATCHES_ALL)
    val CALL = Regex(
      """globalThis\.WebViewNativeUIEngineRuntime\?\.(\w+)\((?:\.\.\.(\[.*])|'([^']*)')\)(?: === true)?""",
      RegexOption.DOT_MATCHES_ALL,
    )
    const val START = "WebViewNativeUIEngineRuntime.start("
    const val STARTED = ").catch(console.error);"

    fun call(body: String, callback: ValueCallback<String>?): Call? {
      if (body.endsWith(STARTED) && START in body) {
        val configuration = JSONObject(body.substringAfterLast(START).removeSuffix(STARTED))
        return Call("start", JSONArray().put(configuration), callback)
      }
      val match = CALL.matchEntire(body) ?: return null
      val arguments = if (match.groupValues[2].isNotEmpty()) JSONArray(match.groupValues[2])
      else JSONArray().put(match.groupValues[3])
      return Call(match.groupValues[1], arguments, callback)
    }
  }
}
