/*
 * Drives NativeUIProjection through Host by posting the page's control actions and checking the
 * replies, the native view's visibility and translation, and whether the window overlay still
 * holds a copy. Most tests start from Host.cover, which prepares a capture of the id "view", marks
 * it prepared and covers the native view with it. The rest of each test follows that one token
 * through later actions such as painted, restore, resume, release or reset. Replies are read
 * through Host.send, which posts an action and runs frames until the reply with the posted key
 * arrives.
 */
package io.github.miretia.engine

import android.net.Uri
import android.view.MotionEvent
import android.view.View
import io.github.miretia.engine.NativeUIProjection.CaptureMode
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The control messages that the web runtime sends, handled by NativeUIProjection. */
@RunWith(RobolectricTestRunner::class)
class ControlMessagesTest {
  /**
   * Reads the destination that a connect reply reports.
   */
  private fun Host.destination() = send("connect").value.getString("destination")

  /** Restores the prepare [reply]'s token with its first part's fields changed by [changes]. */
  private fun Host.restore(reply: JSONObject, vararg changes: Pair<String, Int>): Boolean {
    // The parts go through a string round trip, so changing the copy leaves the reply's own parts
    // untouched for the caller.
    val parts = JSONArray(reply.getJSONArray("parts").toString())
    val part = parts.getJSONObject(0)
    // Each change is added to the first part's current value; for example, ("x" to 10) turns a
    // part at x 20 into one at x 30.
    for ((field, change) in changes) part.put(field, part.getInt(field) + change)
    return send("restore", "token" to reply.getString("token"), "parts" to parts, "viewportWidth" to 320)
      .value.getBoolean("shown")
  }

  @Test
  fun connectInfersAndDestinationSetsWhereTheUiShows() {
    val host = Host()
    host.nativeView.visibility = View.INVISIBLE
    assertEquals("none", host.destination())
    host.nativeView.visibility = View.VISIBLE
    assertEquals("none", host.destination())
    host.send("destination", "destination" to "web")
    host.send("destination", "destination" to "elsewhere")
    assertEquals("web", host.destination())
  }

  @Test
  fun prepareCapturesTheNativeViewAsPngInEitherMode() {
    // VIEW parts match the native view's layout, 100×60 at (20, 40). COMPOSITED parts come out
    // 124×84 at (8, 28), which is 12 more on each side.
    for ((mode, frame) in listOf(CaptureMode.COMPOSITED to listOf(8, 28, 124, 84), CaptureMode.VIEW to listOf(20, 40, 100, 60))) {
      val reply = Host { projection(captureMode = mode) }.prepare()
      val part = reply.getJSONArray("parts").getJSONObject(0)
      assertEquals(frame, listOf("x", "y", "width", "height").map { part.getInt(it) })
      assertEquals(listOf("view"), listOf(part.getJSONArray("ids").getString(0)))
      // A part's url is a file: URL; 0x89 is the first byte of the PNG signature.
      assertEquals(0x89, File(Uri.parse(part.getString("url")).path!!).readBytes()[0].toInt() and 0xff)
    }
  }

  @Test
  fun preparedMakesTheTokenWebReadySoAViewCoverShowsAtOnce() {
    val host = Host { projection(captureMode = CaptureMode.VIEW) }
    val reply = host.prepare()
    val token = reply.getString("token")
    host.send("prepared", "token" to token)
    val key = host.post("cover", "token" to token, "parts" to reply.get("parts"), "viewportWidth" to 320)
    host.take()
    assertTrue(host.replies.getValue(key).value.getBoolean("shown"))
    assertEquals(View.INVISIBLE, host.nativeView.visibility)
  }

  @Test
  fun coverHidesTheViewBehindACopyThatPaintedRetires() {
    val host = Host()
    val token = host.cover().getString("token")
    assertEquals(View.INVISIBLE, host.nativeView.visibility)
    assertFalse(host.overlayEmpty())
    // Painted retires the overlay copy, but the native view stays hidden.
    assertNull(host.send("painted", "token" to token).error)
    assertTrue(host.overlayEmpty())
    assertEquals(View.INVISIBLE, host.nativeView.visibility)
  }

  @Test
  fun restoreMovesTheViewToTheNewGeometryAndRestoredRetiresTheCopy() {
    val host = Host()
    val reply = host.cover()
    val token = reply.getString("token")
    // The part is moved by (10, 5) at the same size, and the native view follows through its
    // translation. The copy stays in the overlay until restored.
    assertTrue(host.restore(reply, "x" to 10, "y" to 5))
    assertEquals(10f, host.nativeView.translationX)
    assertEquals(5f, host.nativeView.translationY)
    assertFalse(host.overlayEmpty())
    assertNull(host.send("resume").error)
    assertEquals(View.VISIBLE, host.nativeView.visibility)
    assertNull(host.send("restored", "token" to token).error)
    assertTrue(host.overlayEmpty())
  }

  @Test
  fun restoreOfAnotherSizeIsRefusedAndTheNextResumeFails() {
    val host = Host()
    val reply = host.cover()
    // Shrinking the width by 34 makes restore answer shown false. The next resume then fails with
    // this message and leaves the view hidden.
    assertFalse(host.restore(reply, "width" to -34))
    assertEquals("Native UI geometry changed or hidden", host.send("resume").error)
    assertEquals(View.INVISIBLE, host.nativeView.visibility)
  }

  @Test
  fun releaseRevealsTheViewAfterItDrew() {
    val host = Host()
    val reply = host.cover()
    val token = reply.getString("token")
    assertNull(host.send("release", "token" to token).error)
    assertEquals(View.VISIBLE, host.nativeView.visibility)
    // After release, the same token can no longer cover.
    assertFalse(host.send("cover", "token" to token, "parts" to reply.get("parts"), "viewportWidth" to 320).value.getBoolean("shown"))
  }

  @Test
  fun resetDropsEveryCapture() {
    val host = Host()
    val reply = host.cover()
    host.send("reset")
    assertEquals(View.VISIBLE, host.nativeView.visibility)
    val token = reply.getString("token")
    // After reset, the earlier token cannot cover either, so every capture was dropped.
    assertFalse(host.send("cover", "token" to token, "parts" to reply.get("parts"), "viewportWidth" to 320).value.getBoolean("shown"))
  }

  @Test
  fun visibilityShowsAgainOnlyTheViewsItHid() {
    val host = Host()
    host.send("visibility", "visible" to false)
    assertEquals(View.INVISIBLE, host.nativeView.visibility)
    host.send("visibility", "visible" to true)
    assertEquals(View.VISIBLE, host.nativeView.visibility)
    host.send("visibility", "visible" to false)
    // The view becomes GONE while it is hidden, and visible true leaves it GONE. Only views that
    // visibility itself made invisible are shown again.
    host.nativeView.visibility = View.GONE
    host.send("visibility", "visible" to true)
    assertEquals(View.GONE, host.nativeView.visibility)
  }

  @Test
  fun aDragPrecoversWithAReadyTokenWhichThenNeedsAPlacement() {
    val placements = mutableListOf<JSONObject>()
    val host = Host { projection(captureMode = CaptureMode.VIEW, updatePlacement = { placements.add(it) }) }
    val token = host.prepare().getString("token")
    host.send("prepared", "token" to token)
    val viewport = JSONObject().put("x", 0).put("y", 0).put("width", 320).put("height", 400)
    val gesture = JSONObject().put("viewport", viewport).put("offsetX", 0).put("offsetY", 100).put("rangeX", 0).put("rangeY", 1_000)
    assertFalse(host.send("track", "viewportWidth" to 320, "gesture" to gesture).value.getBoolean("tracked"))
    val origin = IntArray(2).also(host.webView::getLocationOnScreen)
    // The touch point is taken relative to the WebView's on-screen origin, so it lands 200 px
    // right of and 300 px below its top-left corner.
    val (x, y) = origin[0] + 200f to origin[1] + 300f
    host.touch(MotionEvent.ACTION_DOWN, x, y)
    host.touch(MotionEvent.ACTION_MOVE, x, y - 50)
    host.settle(50)
    assertTrue(host.notifications.any { it.optString("precovered") == token })
    assertEquals(View.INVISIBLE, host.nativeView.visibility)
    host.touch(MotionEvent.ACTION_UP, x, y - 50)
    assertTrue(host.send("release", "token" to token).value.getBoolean("requiresPlacement"))
    val placement = JSONObject().put("x", 20).put("y", 40).put("width", 100).put("height", 60)
    assertNull(host.send("release", "token" to token, "placement" to placement).error)
    assertEquals(placement.toString(), placements.single().toString())
    assertEquals(View.VISIBLE, host.nativeView.visibility)
  }

  @Test
  fun aTouchOnTheProjectedWebViewIsHandedToThePageAndReplayedAfterRelease() {
    val host = Host { projection(captureMode = CaptureMode.VIEW) }
    val token = host.cover().getString("token")
    val seen = mutableListOf<Int>()
    host.webView.setOnTouchListener { _, event -> seen.add(event.actionMasked); false }
    val origin = IntArray(2).also(host.webView::getLocationOnScreen)
    // The DOWN on the covered WebView is claimed and reported to the page as a contact call
    // carrying the token. The WebView does not see it until the page releases the token and
    // answers the contact with true.
    assertTrue(host.touch(MotionEvent.ACTION_DOWN, origin[0] + 200f, origin[1] + 300f))
    host.take()
    val contact = host.calls.single { it.name == "contact" }
    assertEquals(token, contact.arguments.getString(1))
    assertEquals(emptyList<Int>(), seen)
    host.post("release", "token" to token)
    contact.callback!!.onReceiveValue("true")
    host.settle(300) { seen.isNotEmpty() }
    assertEquals(listOf(MotionEvent.ACTION_DOWN), seen)
    assertEquals(View.VISIBLE, host.nativeView.visibility)
  }

  @Test
  fun valuesReadsTheNativeValuesAndChangeDropsAPendingCapture() {
    val host = Host()
    assertEquals(100, host.send("values").value.getJSONObject("values").getInt("width"))
    // The prepare carries a captureID and captureOwner. A change from the same owner answers that
    // pending prepare without a token and sends a capturePolicy "preinteraction" notification.
    val key = host.post("prepare", "ids" to listOf("view"), "viewportWidth" to 320, "revision" to 1, "captureID" to "c1", "captureOwner" to "owner")
    host.send("change", "captureOwner" to "owner")
    host.settle { key in host.replies }
    assertFalse(host.replies.getValue(key).value.has("token"))
    assertTrue(host.notifications.any { it.optString("capturePolicy") == "preinteraction" })
  }

  @Test
  fun aSecondViewPrepareOfTheSameRevisionReusesTheImages() {
    val host = Host { projection(captureMode = CaptureMode.VIEW) }
    assertFalse(host.prepare().getBoolean("reused"))
    assertTrue(host.prepare().getBoolean("reused"))
    assertFalse(host.prepare("revision" to 2).getBoolean("reused"))
  }
}
