/*
 * Exercises NativeUISnapshots without NativeUIProjection. Caller gives it a cache directory of its
 * own, a fixed frame for the id "view" and the host's native view. It drives the snapshots either
 * through handle, with the same action objects the page sends, or through direct calls. The last
 * two tests cover touch handling on the window: a touch during a pending capture, and
 * NativeUIWindowInteraction holding a claimed touch until its contact is answered.
 */
package io.github.miretia.engine

import android.graphics.RectF
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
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

/** NativeUISnapshots used on its own, and the window interaction that it rests on. */
@RunWith(RobolectricTestRunner::class)
class NativeUISnapshotsTest {
  /**
   * Caller's Host builds its own projection as well. frame matches the view's layout: left 20, top
   * 40, and 100×60 in size.
   */
  private class Caller(val host: Host = Host()) {
    val snapshots = NativeUISnapshots(File(host.activity.cacheDir, "caller"))
    val frame = RectF(20f, 40f, 120f, 100f)

    fun handle(vararg fields: Pair<String, Any?>): Result<JSONObject> {
      var result: Result<JSONObject>? = null
      // The frames lambda keeps only the requested ids, so an id such as "other" gets no frame.
      snapshots.handle(
        JSONObject(mapOf(*fields)), host.window, host.webView,
        { ids, _ -> mapOf("view" to RectF(frame)).filterKeys { it in ids } }, { listOf(host.nativeView) },
      ) { result = it }
      // The callback fills result, and settle waits for it; result!! throws when no result arrived
      // within 2,000 ms.
      host.settle { result != null }
      return result!!
    }

    /**
     * A refused prepare still succeeds, with an empty object, which
     * prepareRefusesMalformedRequests checks through length 0.
     */
    fun prepare(vararg fields: Pair<String, Any?>) =
      handle("action" to "prepare", "ids" to listOf("view"), "viewportWidth" to 320, "revision" to 1, *fields).getOrThrow()

    fun prepareDirectly(): String {
      var reply: JSONObject? = null
      snapshots.prepare(host.window, host.webView, 320.0, { mapOf("view" to RectF(frame)) }) { reply = it }
      host.settle { reply != null }
      return reply!!.getString("token")
    }
  }

  /**
   * Each id list becomes one part at (10, 20), 50 high, with the given width.
   */
  private fun parts(vararg ids: List<Any>, width: Int = 100) = JSONArray(ids.map {
    JSONObject().put("ids", JSONArray(it)).put("x", 10).put("y", 20).put("width", width).put("height", 50)
  })

  @Test
  fun handleRunsTheControlOnTheCallersFramesAndViews() {
    val caller = Caller()
    val view = caller.host.nativeView
    val prepared = caller.prepare()
    val token = prepared.getString("token")
    val parts = prepared.getJSONArray("parts")
    assertTrue(caller.handle("action" to "cover", "token" to token, "parts" to parts, "viewportWidth" to 320).getOrThrow().getBoolean("shown"))
    assertEquals(View.INVISIBLE, view.visibility)
    assertTrue(caller.handle("action" to "painted", "token" to token).isSuccess)
    assertTrue(caller.host.overlayEmpty())
    assertTrue(caller.handle("action" to "restore", "token" to token, "parts" to parts, "viewportWidth" to 320).getOrThrow().getBoolean("shown"))
    assertTrue(caller.handle("action" to "restored", "token" to token).isSuccess)
    assertTrue(caller.handle("action" to "release", "token" to token).isSuccess)
    assertEquals(View.VISIBLE, view.visibility)
    assertTrue(caller.handle("action" to "change").isSuccess)
    val next = caller.prepare().getString("token")
    caller.handle("action" to "reset")
    assertFalse(caller.handle("action" to "cover", "token" to next).getOrThrow().getBoolean("shown"))
  }

  @Test
  fun prepareRefusesMalformedRequests() {
    val caller = Caller()
    // Each case is refused: empty ids, an empty id, a non-string id, a duplicate id, a fractional
    // revision, a zero viewport width, and an id that has no frame.
    for (fields in listOf<Array<Pair<String, Any?>>>(
      arrayOf("ids" to emptyList<String>()),
      arrayOf("ids" to listOf("")),
      arrayOf("ids" to listOf(1)),
      arrayOf("ids" to listOf("view", "view")),
      arrayOf("revision" to 1.5),
      arrayOf("viewportWidth" to 0),
      arrayOf("ids" to listOf("view", "other")),
    )) {
      assertEquals(fields.toList().toString(), 0, caller.prepare(*fields).length())
    }
  }

  @Test
  fun projectionFramesScaleThePartsOfTheTokensIdsOnly() {
    val caller = Caller()
    val token = caller.prepare().getString("token")
    fun frames(parts: JSONArray, viewportWidth: Int = 160) = caller.snapshots.projectionFrames(
      JSONObject().put("token", token).put("parts", parts).put("viewportWidth", viewportWidth), caller.host.webView,
    )
    // At viewport width 160, every coordinate is doubled: x 10 becomes 20, y 20 becomes 40, the
    // right edge (10 + 100) becomes 220 and the bottom (20 + 50) becomes 140.
    assertEquals(mapOf("view" to RectF(20f, 40f, 220f, 140f)), frames(parts(listOf("view"))))
    // Null for a zero-width part, a zero viewport, an id used in two parts, an id outside the
    // token, a non-string id, and a part that is not an object.
    assertNull(frames(parts(listOf("view"), width = 0)))
    assertNull(frames(parts(listOf("view")), viewportWidth = 0))
    assertNull(frames(parts(listOf("view"), listOf("view"))))
    assertNull(frames(parts(listOf("other"))))
    assertNull(frames(parts(listOf(3))))
    assertNull(frames(JSONArray().put("view")))
  }

  @Test
  fun theCaptureAndCoverCallsWorkDirectly() {
    val caller = Caller()
    val (host, snapshots) = caller.host to caller.snapshots
    val views = listOf(host.nativeView)
    val token = caller.prepareDirectly()
    assertTrue(snapshots.cover(token, host.window, host.webView, views))
    assertEquals(token, snapshots.coveringToken)
    assertEquals(View.INVISIBLE, host.nativeView.visibility)
    snapshots.retireCopy(token)
    assertTrue(host.overlayEmpty())
    snapshots.dismiss()
    assertNull(snapshots.coveringToken)
    assertEquals(View.VISIBLE, host.nativeView.visibility)
    assertTrue(snapshots.coverView(token, host.window, host.webView, views))
    assertTrue(host.overlayEmpty())
    // A 124×84 frame is accepted. Widening it to 134 by moving the right edge from 142 to 152 is
    // refused, so restore keeps the captured size.
    assertTrue(snapshots.restore(token, host.window, host.webView, mapOf("view" to RectF(18f, 28f, 142f, 112f))))
    assertFalse(snapshots.restore(token, host.window, host.webView, mapOf("view" to RectF(18f, 28f, 152f, 112f))))
    snapshots.release(token)
    assertEquals(View.VISIBLE, host.nativeView.visibility)
    assertTrue(host.overlayEmpty())
    assertFalse(snapshots.cover(token, host.window, host.webView, views))
    val next = caller.prepareDirectly()
    snapshots.reset()
    assertFalse(snapshots.cover(next, host.window, host.webView, views))
    // After close, prepare only gives empty replies.
    snapshots.close()
    assertEquals(0, caller.prepare().length())
  }

  @Test
  fun aTouchOnAPendingCaptureWaitsForItsPixels() {
    val caller = Caller()
    val host = caller.host
    val changes = mutableListOf<JSONObject>()
    caller.snapshots.observeInteractions(host.window) { changes.add(it) }
    var result: Result<JSONObject>? = null
    // The 5,000 ms captureDelayMs keeps the capture pending while the touch arrives. The listener
    // records whether a "processing" captureState had been reported before the touch reached the
    // view. The capture must still finish within the 500 ms settle.
    caller.snapshots.handle(
      JSONObject(mapOf("action" to "prepare", "ids" to listOf("view"), "viewportWidth" to 320, "revision" to 1,
        "captureID" to "c1", "captureOwner" to "owner", "captureDelayMs" to 5_000)),
      host.window, host.webView, { ids, _ -> ids.associateWith { RectF(caller.frame) } }, { listOf(host.nativeView) },
    ) { result = it }
    val seen = mutableListOf<Boolean>()
    host.nativeView.setOnTouchListener { _, _ -> seen.add(changes.any { it.optString("captureState") == "processing" }); true }
    val at = IntArray(2).also(host.nativeView::getLocationOnScreen)
    host.touch(MotionEvent.ACTION_DOWN, at[0] + 10f, at[1] + 10f)
    host.settle(500) { result != null && seen.isNotEmpty() }
    assertEquals(listOf(true), seen)
    assertTrue(result!!.getOrThrow().has("token"))
  }

  @Test
  fun aClaimedTouchIsHeldUntilItsContactAnswersThenReplayed() {
    val host = Host()
    var answer: ((Boolean) -> Unit)? = null
    // The contact returns true to claim every DOWN and keeps its done callback so the test can
    // answer later.
    NativeUIWindowInteraction.observe(host.window, contact = { _, done -> answer = done; true }) {}
    val seen = mutableListOf<Int>()
    host.webView.setOnTouchListener { _, event -> seen.add(event.actionMasked); false }
    var down = SystemClock.uptimeMillis()
    assertTrue(host.touch(MotionEvent.ACTION_DOWN, 200f, 300f, down))
    assertTrue(host.touch(MotionEvent.ACTION_MOVE, 200f, 280f, down))
    assertEquals(emptyList<Int>(), seen)
    // Answering true replays the held DOWN and MOVE to the WebView, in order.
    answer!!(true)
    host.settle(200) { seen.size == 2 }
    assertEquals(listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE), seen)
    host.touch(MotionEvent.ACTION_UP, 200f, 280f, down)
    seen.clear()
    down = SystemClock.uptimeMillis()
    host.touch(MotionEvent.ACTION_DOWN, 200f, 300f, down)
    // Answering false for the next gesture drops its held DOWN, so the WebView sees nothing.
    answer!!(false)
    host.settle(200)
    assertEquals(emptyList<Int>(), seen)
  }
}
