/*
 * Covers the calls a plugin makes on NativeUIProjection, checked through Host and the page's
 * recorded runtime calls. The tests look at which origins may post to the "nativeUIEngine" channel
 * after install or construction, the configuration the runtime starts with, and argument checks.
 * They also cover event routing through receive, serving snapshot files over handleResource, and
 * how hide, show and close affect the native view and the page's destination.
 */
package io.github.miretia.engine

import android.view.View
import android.webkit.WebView
import io.github.miretia.engine.NativeUIProjection.ReceiveListeners
import io.github.miretia.engine.NativeUIProjection.Runtime
import io.github.miretia.engine.stubs.ShadowWebViewCompat
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The calls that a plugin makes: install, the constructor, receive, handleResource, hide, show, close. */
@RunWith(RobolectricTestRunner::class)
class PluginCallsTest {
  /**
   * The first four bytes of the PNG signature.
   */
  private val png = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte())

  /**
   * True when the channel accepts a "{}" message that the page posts from this origin.
   */
  private fun delivered(webView: WebView, origin: String) =
    ShadowWebViewCompat.postMessage(webView, "nativeUIEngine", origin, "{}")

  @Test
  fun installAddsTheChannelBeforeNavigationForItsOrigins() {
    val host = Host()
    val webView = WebView(host.activity)
    // The app's capacitor.config.json gives https://localhost and its server.url's origin.
    NativeUIProjection.install(webView)
    assertTrue(delivered(webView, "https://localhost"))
    assertTrue(delivered(webView, "http://localhost:8100"))
    assertFalse(delivered(webView, "https://elsewhere.test"))
    // A repeat install with the same origins is allowed. Different origins throw
    // IllegalArgumentException, and installing after navigation throws IllegalStateException.
    NativeUIProjection.install(webView)
    assertThrows(IllegalArgumentException::class.java) { NativeUIProjection.install(webView, setOf("https://elsewhere.test")) }
    val given = WebView(host.activity)
    NativeUIProjection.install(given, setOf("https://app.test"))
    assertTrue(delivered(given, "https://app.test"))
    assertFalse(delivered(given, "https://localhost"))
    val navigated = WebView(host.activity).apply { loadUrl("https://localhost/") }
    assertThrows(IllegalStateException::class.java) { NativeUIProjection.install(navigated) }
  }

  @Test
  fun cordovaWithoutInstallUsesTheDefaultOrigins() {
    val host = Host()
    val webView = WebView(host.activity)
    NativeUIProjection(host.window, webView, "Test", "#native", runtime = Runtime.CORDOVA) { null }
    assertTrue(delivered(webView, "https://localhost"))
    assertFalse(delivered(webView, "http://localhost:8100"))
  }

  @Test
  fun constructorInjectsTheRuntimeRegistersAndObservesTouches() {
    val host = Host()
    // The start call's id and the page's configuration id are the same.
    val started = host.calls.single { it.name == "start" }.arguments.getJSONObject(0)
    val configuration = host.page.configuration()
    assertEquals(started.getString("id"), configuration.getString("id"))
    assertEquals("#native", configuration.getString("projectionSelector"))
    assertEquals("composited", configuration.getString("captureMode"))
    assertEquals("native", host.send("connect").value.getString("destination"))
    assertTrue(host.window.callback is NativeUIWindowInteraction)
  }

  @Test
  fun constructorChecksItsArguments() {
    Host {
      assertThrows(IllegalArgumentException::class.java) {
        // The constructor rejects three things: a placement callback with the default COMPOSITED
        // mode, a blank selector, and a negative capture delay. The final projection() becomes the
        // host's projection.
        NativeUIProjection(window, webView, "Test", "#native", updatePlacement = {}) { nativeView }
      }
      assertThrows(IllegalArgumentException::class.java) { NativeUIProjection(window, webView, "Test", " ") { nativeView } }
      assertThrows(IllegalArgumentException::class.java) {
        NativeUIProjection(window, webView, "Test", "#native", captureDelayMs = -1) { nativeView }
      }
      projection()
    }
  }

  @Test
  fun receiveRoutesMatchingEventsAndForwardsThemOnCordova() {
    val listeners = ReceiveListeners(
      update = listOf("changed"),
      projection = ReceiveListeners.Projection(web = listOf("open", "both"), none = listOf("both")),
      match = mapOf("screen" to 1),
    )
    val host = Host { projection(runtime = Runtime.CORDOVA, listeners = listeners) }
    host.projection.receive("open", JSONObject().put("screen", 2))
    // screen 1L still matches the Int 1 in match, so the match compares numbers by value. "both"
    // is listed under web and none, yet connect still answers native afterwards.
    host.projection.receive("both", JSONObject().put("screen", 1L))
    assertEquals("native", host.send("connect").value.getString("destination"))
    host.projection.receive("open", JSONObject().put("screen", 1L))
    host.projection.receive("ignored", JSONObject().put("screen", 1))
    assertEquals("web", host.send("connect").value.getString("destination"))
    // Only the matching events, "both" and "open", are forwarded as notify calls; the unmatched
    // "open" and "ignored" are not.
    assertEquals(listOf("both", "open"), host.calls.filter { it.name == "notify" }.map { it.arguments.getString(1) })
  }

  @Test
  fun handleResourceServesSnapshotsToCordovaOnly() {
    val host = Host { projection(runtime = Runtime.CORDOVA) }
    val path = host.prepare().getJSONArray("parts").getJSONObject(0).getString("url").removePrefix("/")
    val served = host.projection.handleResource(path)!!
    assertEquals(200, served.statusCode)
    assertArrayEquals(png, served.data.readBytes().copyOf(4))
    val directory = path.substringBeforeLast('/')
    val name = path.substringAfterLast('/')
    val id = directory.substringAfterLast('/')
    // A wrong file name, a path through "..", and an extra suffix each get 404. A path outside the
    // snapshot directory, or a projection on Capacitor, gets null.
    for (missing in listOf("$directory/0-1.png", "$directory/../$id/$name", "$directory/$name.txt")) {
      assertEquals(missing, 404, host.projection.handleResource(missing)!!.statusCode)
    }
    assertNull(host.projection.handleResource("assets/$name"))
    assertNull(Host().projection.handleResource(path))
  }

  @Test
  fun hideSuspendsWithThePagesAnswerUntilShow() {
    val host = Host()
    var answer: Boolean? = null
    // hide completes with the page's answer to the hide call. While hidden, the view is invisible,
    // connect answers none and prepare is refused.
    host.projection.hide { answer = it }
    host.settle(50)
    host.calls.single { it.name == "hide" }.callback!!.onReceiveValue("true")
    assertEquals(true, answer)
    assertEquals(View.INVISIBLE, host.nativeView.visibility)
    assertEquals("none", host.send("connect").value.getString("destination"))
    assertEquals(0, host.prepare().length())
    host.projection.show()
    host.settle(50)
    assertTrue(host.calls.any { it.name == "show" })
    assertEquals("native", host.send("connect").value.getString("destination"))
    host.projection.hide { answer = it }
    // With no answer from the page, hide completes with false within 5,100 ms.
    host.settle(5_100)
    assertEquals(false, answer)
  }

  @Test
  fun closeStopsTheRuntimeAndRestoresOrKeepsTheNativeView() {
    val host = Host()
    host.cover()
    val id = host.page.configuration().getString("id")
    // close sends stop, removes the document-start scripts for the page's origin and shows the
    // covered view again. A later connect with the old id gets no reply within 100 ms.
    host.projection.close()
    host.take()
    assertTrue(host.calls.any { it.name == "stop" })
    assertTrue(ShadowWebViewCompat.documentStartScripts(host.webView, host.page.origin).isEmpty())
    assertEquals(View.VISIBLE, host.nativeView.visibility)
    val key = host.page.post(JSONObject().put("action", "connect"), id)
    host.settle(100)
    assertFalse(key in host.replies)
    val hidden = Host()
    // Closing while hidden leaves the view invisible.
    hidden.projection.hide()
    hidden.projection.close()
    assertEquals(View.INVISIBLE, hidden.nativeView.visibility)
  }
}
