// The example: plays a Capacitor or Cordova plugin and the page around the library's real classes,
// on Robolectric with the WebView engine stand-in of stubs/. It reads the page's input as JSON lines
// (-Dpage=FILE, default example/sample.jsonl; "$token" and "$parts" stand for the newest prepare
// reply's) and prints what the page receives. Capture mode from -Dmode=COMPOSITED|VIEW, runtime
// from -Druntime=CAPACITOR|CORDOVA. Run: mvn -q test -Dtest=ProjectionExample
package io.github.miretia.engine.example

import android.app.Activity
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.AbsoluteLayout
import io.github.miretia.engine.NativeUIProjection
import io.github.miretia.engine.NativeUIProjection.CaptureMode
import io.github.miretia.engine.stubs.Display
import io.github.miretia.engine.stubs.Page
import java.io.File
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProjectionExample {
  @Test
  fun run() {
    // valueOf throws IllegalArgumentException for any name that is not a constant, so a misspelled
    // -Dmode or -Druntime stops the run before anything is built.
    val mode = CaptureMode.valueOf(System.getProperty("mode") ?: "COMPOSITED")
    val runtime = NativeUIProjection.Runtime.valueOf(System.getProperty("runtime") ?: "CAPACITOR")
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val webView = WebView(activity)
    // density turns the page's placement values into device pixels inside the placement callback.
    val density = activity.resources.displayMetrics.density
    val nativeView = View(activity).apply { setBackgroundColor(Color.rgb(30, 136, 229)) }
    // The view starts as a 100×60 box at (20, 40) inside the WebView.
    webView.addView(nativeView, AbsoluteLayout.LayoutParams(100, 60, 20, 40))
    activity.setContentView(webView)
    // The plugin installs the channel while it loads, before the WebView navigates.
    NativeUIProjection.install(webView)
    webView.loadUrl("https://localhost/")
    // Only VIEW mode gets a placement callback; the constructor rejects one in COMPOSITED mode.
    // For example, with density 2, a placement x of 10 becomes a left of 20 px.
    val placement: ((JSONObject) -> Unit)? = if (mode == CaptureMode.VIEW) { value ->
      nativeView.layoutParams = AbsoluteLayout.LayoutParams(
        (value.getDouble("width") * density).toInt(), (value.getDouble("height") * density).toInt(),
        (value.getDouble("x") * density).toInt(), (value.getDouble("y") * density).toInt(),
      )
      println("placement $value")
    } else null
    // readValues answers the page's values request with the view's current size, and the trailing
    // lambda gives the view to project.
    val projection = NativeUIProjection(
      activity.window, webView, "Example", "#native-view",
      NativeUIProjection.ReceiveListeners(
        update = listOf("update"),
        projection = NativeUIProjection.ReceiveListeners.Projection(
          native = listOf("native"), web = listOf("web"), none = listOf("none"),
        ),
      ),
      captureMode = mode,
      updatePlacement = placement,
      runtime = runtime,
      readValues = { JSONObject().put("width", nativeView.width).put("height", nativeView.height) },
    ) { nativeView }
    val page = Page(webView)
    var token = ""
    var parts = JSONArray()
    // Kept across lines, so MOVE and UP lines reuse the time of the latest DOWN and form one
    // gesture with it.
    var downTime = 0L
    // A file: URL is read straight from disk. Any other URL goes through handleResource with its
    // leading slash removed, and null stands for a missing resource or a status other than 200.
    fun load(url: String): Int? =
      if (url.startsWith("file:")) File(Uri.parse(url).path!!).readBytes().size
      else projection.handleResource(url.removePrefix("/"))?.takeIf { it.statusCode == 200 }?.data?.readBytes()?.size
    File(System.getProperty("page") ?: "example/sample.jsonl").forEachLine { line ->
      if (line.isBlank()) return@forEachLine
      // The quotes around each placeholder are replaced too: "$token" becomes a quoted JSON string
      // and "$parts" a raw array.
      val input = JSONObject(line.replace("\"\$token\"", JSONObject.quote(token)).replace("\"\$parts\"", parts.toString()))
      println("page: $input")
      // answered stays true for lines that expect no answer, so their loop runs a single frame.
      // request and hide set it false, so the loop waits up to 2,000 ms for the matching reply or
      // the hide callback.
      var key: String? = null
      var answered = true
      when {
        input.has("request") -> key = page.post(input.getJSONObject("request")).also { answered = false }
        input.has("event") -> projection.receive(input.getString("event"), input.optJSONObject("data"))
        input.has("resource") -> projection.handleResource(input.getString("resource")).let {
          println("resource: ${it?.statusCode} ${it?.data?.readBytes()?.size} bytes")
        }
        input.has("touch") -> input.getJSONArray("touch").let {
          val now = SystemClock.uptimeMillis()
          if (it.getInt(0) == MotionEvent.ACTION_DOWN) downTime = now
          // The touch input is [action, x, y], in window coordinates, with meta state 0.
          val event = MotionEvent.obtain(downTime, now, it.getInt(0), it.getDouble(1).toFloat(), it.getDouble(2).toFloat(), 0)
          activity.window.callback.dispatchTouchEvent(event)
          event.recycle()
        }
        input.has("hide") -> {
          answered = false
          projection.hide { println("hidden: $it"); answered = true }
        }
        input.has("show") -> projection.show()
        input.has("close") -> projection.close()
      }
      val deadline = SystemClock.uptimeMillis() + 2_000
      do {
        Display.drawFrame(activity.window)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        // The encoder thread posts its results back to the main looper.
        Thread.sleep(5)
        for (call in page.calls()) {
          val arguments = call.arguments
          when (call.name) {
            "receive" -> {
              // Argument 1 is the request key, or null for a notification. Argument 2 is the
              // value, and argument 3 is an error or JSON null.
              val value = arguments.getJSONObject(2)
              val error = arguments.opt(3).takeIf { it != JSONObject.NULL }
              if (arguments.isNull(1)) println("notification: $value")
              else println("reply: $value" + if (error != null) " error: $error" else "")
              if (arguments.opt(1) == key) answered = true
              // A value with a token is a prepare reply. It is kept for later placeholders, and
              // each part's image is loaded so its size can be printed.
              if (value.has("token")) {
                token = value.getString("token")
                parts = value.getJSONArray("parts")
                for (index in 0 until parts.length()) {
                  val url = parts.getJSONObject(index).getString("url")
                  println("image: $url ${load(url)} bytes")
                }
              }
            }
            "hide" -> call.callback?.onReceiveValue("true")
            "contact" -> {
              // The page holds only the newest token. For that token it first posts release, then
              // answers true, so the held touch is replayed and the view is shown again; any other
              // token gets false.
              val held = arguments.getString(1) == token
              if (held) page.post(JSONObject().put("action", "release").put("token", token))
              call.callback?.onReceiveValue(held.toString())
            }
            else -> println("runtime: ${call.name} $arguments")
          }
        }
      } while (!answered && SystemClock.uptimeMillis() < deadline)
      // Printed after every line, so each step shows whether the native view is hidden behind its
      // copy.
      println("native view: " + if (nativeView.visibility == View.VISIBLE) "visible" else "invisible")
    }
  }
}
