package io.github.miretia.engine

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewOverlay
import android.view.Window
import android.webkit.WebView
import android.widget.AbsoluteLayout
import io.github.miretia.engine.stubs.Display
import io.github.miretia.engine.stubs.Page
import java.time.Duration
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** A plugin's host: an Activity holding a WebView with a native view inside it, and the page. */
class Host(create: Host.() -> NativeUIProjection = { projection() }) {
  // error is the fourth receive argument when it is a String, otherwise null.
  class Reply(val value: JSONObject, val error: String?)

  val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  val window: Window = activity.window
  val webView = WebView(activity)
  val nativeView = View(activity)
  val page = Page(webView)
  val calls = mutableListOf<Page.Call>()
  val replies = mutableMapOf<String, Reply>()
  val notifications = mutableListOf<JSONObject>()

  // Properties and init blocks run in declaration order, so the view tree is set up and the
  // channel is installed before create() runs at the projection property below.
  init {
    webView.addView(nativeView, AbsoluteLayout.LayoutParams(100, 60, 20, 40))
    activity.setContentView(webView)
    NativeUIProjection.install(webView)
    webView.loadUrl("https://localhost/")
  }

  val projection = create()

  // The page talks once the window has been laid out.
  init { settle(50) }

  // The defaults are COMPOSITED and CAPACITOR, and readValues reports only the native view's
  // width.
  fun projection(
    captureMode: NativeUIProjection.CaptureMode = NativeUIProjection.CaptureMode.COMPOSITED,
    runtime: NativeUIProjection.Runtime = NativeUIProjection.Runtime.CAPACITOR,
    listeners: NativeUIProjection.ReceiveListeners = NativeUIProjection.ReceiveListeners(),
    updatePlacement: ((JSONObject) -> Unit)? = null,
  ) = NativeUIProjection(
    window, webView, "Test", "#native", listeners,
    captureMode = captureMode, updatePlacement = updatePlacement, runtime = runtime,
    readValues = { JSONObject().put("width", nativeView.width) },
  ) { nativeView }

  /** Draws frames and runs the main looper until [done] or [millis] passed. */
  fun settle(millis: Long = 2_000, done: () -> Boolean = { false }) {
    val deadline = SystemClock.uptimeMillis() + millis
    // done is checked before every frame, so a condition that already holds costs no frame at all.
    while (!done() && SystemClock.uptimeMillis() < deadline) {
      Display.drawFrame(window)
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
      Thread.sleep(5)
      take()
    }
  }

  /** Reads the runtime calls that the library made since the last time. */
  fun take() {
    for (call in page.calls()) {
      calls.add(call)
      if (call.name != "receive") continue
      // A String key marks the reply to a request; any other value marks a notification.
      val key = call.arguments.opt(1)
      val value = call.arguments.getJSONObject(2)
      if (key is String) replies[key] = Reply(value, call.arguments.opt(3) as? String)
      else notifications.add(value)
    }
  }

  fun send(action: String, vararg fields: Pair<String, Any?>): Reply {
    val key = post(action, *fields)
    // If no reply arrives within the 2,000 ms default, getValue throws NoSuchElementException.
    settle { key in replies }
    return replies.getValue(key)
  }

  fun post(action: String, vararg fields: Pair<String, Any?>): String =
    page.post(JSONObject(mapOf("action" to action, *fields)))

  fun prepare(vararg fields: Pair<String, Any?>): JSONObject =
    send("prepare", "ids" to listOf("view"), "viewportWidth" to 320, "revision" to 1, *fields).value

  /** Prepares, marks the capture web-ready and covers the native view with it; returns the prepare reply. */
  fun cover(): JSONObject {
    val prepared = prepare()
    val token = prepared.getString("token")
    send("prepared", "token" to token)
    // check throws IllegalStateException when cover answers shown false.
    check(send("cover", "token" to token, "parts" to prepared.get("parts"), "viewportWidth" to 320).value.getBoolean("shown"))
    return prepared
  }

  // downTime defaults to now; pass the DOWN's time to later events so they belong to the same
  // gesture.
  fun touch(action: Int, x: Float, y: Float, downTime: Long = SystemClock.uptimeMillis()): Boolean {
    val event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0)
    return window.callback.dispatchTouchEvent(event).also { event.recycle() }
  }

  // ViewOverlay.isEmpty is not public, so it is called through reflection on the decor view's
  // overlay.
  fun overlayEmpty(): Boolean = ViewOverlay::class.java.getDeclaredMethod("isEmpty")
    .apply { isAccessible = true }.invoke(window.decorView.overlay) as Boolean
}
