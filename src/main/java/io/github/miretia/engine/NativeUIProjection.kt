/*
 * Projects native Android views into a WebView page so that a JavaScript runtime can cover them
 * with snapshots and later hand them back. A bootstrap script is injected at document start. JSON
 * control messages arrive through one web message listener per WebView, and answers go back by
 * evaluating calls on the page's runtime object behind an origin check. Every message key starts
 * with this projection's random id followed by a document id, and a new document id clears all
 * token state. A token moves through prepare (capture frames and anchors), prepared or cover (hide
 * native views once the web has drawn), and restore, resume or release (reposition and reveal
 * after a native frame draws). Window drag and touch observers can pre-cover at a drag or hand a
 * touch back; construction, hide and show must run on the main looper.
 */
package io.github.miretia.engine

import android.graphics.RectF
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.view.Window
import android.webkit.ValueCallback
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.webkit.ScriptHandler
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.UUID
import java.util.WeakHashMap
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

/**
 * Native UI controller attached to one preinstalled WebView message channel.
 *
 * ```
 * install before web content starts
 *             |
 *       DOM targets selected
 *             |
 *        prepare / cover
 *             |
 *        native owns views
 *             |
 *   release -> web painting -> reveal
 * ```
 *
 * The control plane is JSON.
 */
class NativeUIProjection @JvmOverloads constructor(
  private val window: Window,
  private val webView: WebView,
  plugin: String,
  projectionSelector: String,
  private val receiveListeners: ReceiveListeners = ReceiveListeners(),
  allowedOrigins: Set<String>? = null,
  failedFallback: FailedFallback = FailedFallback.WEB,
  private val captureMode: CaptureMode = CaptureMode.COMPOSITED,
  private val canCapture: () -> Boolean = { true },
  private val beforeNativeReveal: () -> Unit = {},
  private val updatePlacement: ((JSONObject) -> Unit)? = null,
  private val runtime: Runtime = Runtime.CAPACITOR,
  captureDelayMs: Int = 50,
  values: Map<String, ValueBinding> = emptyMap(),
  private val readValues: (() -> JSONObject)? = null,
  view: () -> View?,
) : AutoCloseable {
  // Origins are resolved in this order: the explicit argument, then the set already recorded for
  // this WebView by install, then the Capacitor configuration or ProjectionOrigins.defaults. The
  // same set gates the listener, the document-start script and every evaluate.
  private val resolvedOrigins = allowedOrigins
    ?: origins[webView]
    ?: if (runtime == Runtime.CAPACITOR) ProjectionOrigins.configured(webView.context)
    else ProjectionOrigins.defaults
  // Serialized once so evaluate can embed it as a JavaScript array literal and test
  // location.origin against it.
  private val allowedOriginsJSON = JSONArray(resolvedOrigins).toString()
  private val sourceView: () -> View? = view
  // The id has its hyphens removed. It prefixes every message key and names the snapshot
  // directory, so several projections can share one WebView channel.
  private val id = "nativeUI${UUID.randomUUID().toString().replace("-", "")}"
  private val script: ScriptHandler
  // Per-projection cache directory; on Cordova, handleResource serves PNG files only from here.
  private val snapshotDirectory = File(webView.context.cacheDir, "native-ui-engine/$id")
  private val snapshots = NativeUISnapshots(snapshotDirectory)
  // Assigned in init only after the script is installed; close calls it to stop both the window
  // observer and the snapshot observer.
  private val stopObservers: () -> Unit
  // While false, "connect" infers the destination from whether any source view is VISIBLE; once
  // set, the inferred choice is kept.
  private var connected = false
  private var visible = true
  private var suspended = false
  private var windowInteracting = false
  // Last gesture object from "track". coverBeforeScroll reads its viewport, offsetX/offsetY and
  // rangeX/rangeY.
  private var dragScroll: JSONObject? = null
  // WebView pixels per web unit at track time; for example, a 1080 px WebView with viewportWidth
  // 360 gives 3.
  private var dragScale = 1f
  // Token to identifier to the exact View instance that was prepared; later checks compare these
  // against views() by identity (===).
  private val captured = mutableMapOf<String, Map<String, View>>()
  // Token to identifier to anchor rectangles in WebView pixels: native is the anchor bounds, and
  // image is the part frame that contains it.
  private val anchors = mutableMapOf<String, Map<String, Anchor>>()
  // Tokens whose prepared page state the web has drawn; in VIEW mode, cover proceeds at once only
  // for these.
  private val webReadyTokens = mutableSetOf<String>()
  private var latestReadyToken: String? = null
  private var documentID: String? = null
  // Token that coverBeforeScroll covered before the web asked for it; releasing it requires a
  // placement.
  private var unclaimedDragToken: String? = null
  // Views this class made INVISIBLE, kept in insertion order; they are made VISIBLE again on
  // visibility or on close unless native is retained.
  private val hiddenByProjection = linkedSetOf<View>()
  // Callback from restoreForContact; it is cleared before it is invoked, so it fires at most once.
  private var pendingContact: ((Boolean) -> Unit)? = null
  // One of "native", "web" or "none", set by the "destination" and "connect" actions and by hide
  // and show.
  private var destination = "native"
  // Volatile because receive may write it off the UI thread. When set, it overrides destination
  // for connect, coverBeforeScroll and close.
  @Volatile private var notificationDestination: String? = null
  // Becomes false when "restore" starts and stays false unless restore succeeds; "resume" reveals
  // native views only while it is true, and "cover" sets it back to true.
  private var restoreAccepted = true
  var isProjecting = false
    private set
  // Incremented on each state-changing action; an asynchronous cover compares its saved value so
  // results for a superseded request are dropped.
  private var coverGeneration = 0L
  // Replaceable draw wait, called with the WebView, a still-valid check and a completion that
  // receives whether a draw was seen.
  internal var awaitWebDraw: (WebView, () -> Boolean, (Boolean) -> Unit) -> Unit =
    NativeUIWebReadiness::awaitDraw
  // Volatile, so the listener and posted runnables see close immediately.
  @Volatile private var closed = false

  private data class Anchor(val native: RectF, val image: RectF)

  // update lists event names forwarded to Cordova. projection lists event names that select a
  // notification destination. match holds top-level values that the delivered data must equal.
  data class ReceiveListeners(
    val update: List<String> = emptyList(),
    val projection: Projection = Projection(),
    val match: Map<String, Any> = emptyMap(),
  ) {
    data class Projection(
      val native: List<String> = emptyList(),
      val web: List<String> = emptyList(),
      val none: List<String> = emptyList(),
    )

    /**
     * Serialized into the runtime configuration built in init.
     */
    internal fun configuration(): JSONObject = JSONObject()
      .put("update", JSONArray(update))
      .put("projection", JSONObject()
        .put("native", JSONArray(projection.native))
        .put("web", JSONArray(projection.web))
        .put("none", JSONArray(projection.none)))
      .put("match", JSONObject(match))
  }

  /** Binds a native value; `property` is sent to the web runtime when set. */
  data class ValueBinding(
    val property: String? = null,
  ) {
    /**
     * Yields an empty object when property is null.
     */
    internal fun configuration(): JSONObject = JSONObject().apply {
      property?.let { put("property", it) }
    }
  }

  // Selects the origin defaults, whether events are forwarded, snapshot URL rewriting and resource
  // serving.
  enum class Runtime { CAPACITOR, CORDOVA }

  /** Fallback passed to the web runtime as `failedFallback`. */
  enum class FailedFallback(
    val value: String,
  ) {
    WEB("web"),
    NATIVE("native"),
  }

  /** How native views are captured for projection. */
  enum class CaptureMode {
    COMPOSITED,
    VIEW,
  }

  // Every reveal path goes through here. The beforeNativeReveal hook runs only in VIEW mode while
  // the projection is neither suspended nor hidden.
  private fun prepareNativeReveal() {
    isProjecting = false
    if (captureMode == CaptureMode.VIEW && !suspended && visible) beforeNativeReveal()
  }

  /**
   * Native event delivery.
   * Updates the notification destination and, on Cordova, notifies the web runtime.
   */
  fun receive(eventName: String, data: JSONObject? = null) {
    // Every configured key must match the top level of the delivered data object.
    if (receiveListeners.match.any { (key, expected) ->
      val actual = data?.opt(key)
      // Numbers are compared as doubles, so 1 matches 1.0. Other values use equality, so a missing
      // key (null) fails against any non-null expected value.
      if (actual is Number && expected is Number) {
        actual.toDouble() != expected.toDouble()
      } else actual != expected
    }) return
    // Only an event listed under exactly one route sets the destination. For example, a name
    // listed under both native and web gives two routes, and nothing changes.
    val routes = listOf(
      "native" to receiveListeners.projection.native,
      "web" to receiveListeners.projection.web,
      "none" to receiveListeners.projection.none,
    ).filter { eventName in it.second }
    if (routes.size == 1) notificationDestination = routes.first().first
    // On Cordova, names in update or in the matched route lists are forwarded. notify receives
    // [id, eventName, data], with an empty object when data is null.
    if (runtime == Runtime.CORDOVA && (receiveListeners.update + routes.flatMap { it.second }).any { it == eventName }) {
      val payload = JSONArray().put(id).put(eventName).put(data ?: JSONObject()).toString()
      // Posted to the WebView thread; closed is checked again when the runnable runs, because
      // close may happen in between.
      webView.post {
        if (!closed) evaluate(
          "globalThis.WebViewNativeUIEngineRuntime?.notify(..." +
            payload + ")",
        )
      }
    }
  }

  /** Evaluate only when the current document's origin is allowed. */
  private fun evaluate(script: String, callback: ValueCallback<String>? = null) {
    // The call is wrapped so it runs only when the current page's origin is in the allowed set;
    // other pages execute nothing.
    webView.evaluateJavascript(
      "if (" + allowedOriginsJSON + ".includes(location.origin)) { $script }",
      callback,
    )
  }

  // There is a single source view under the key "view". When the provider returns null, the map is
  // empty and any selection fails to match.
  private fun views(): Map<String, View> {
    val view = sourceView() ?: return emptyMap()
    return mapOf("view" to view)
  }

  /**
   * Serve snapshot images to Cordova.
   * Returns null for other paths or runtimes.
   */
  fun handleResource(path: String): WebResourceResponse? {
    // Only Cordova requests under this projection's own id prefix are handled; anything else
    // returns null so other handlers can answer.
    val resourcePrefix = "__native_ui_engine__/$id/"
    if (runtime != Runtime.CORDOVA || !path.startsWith(resourcePrefix)) return null
    val name = path.removePrefix(resourcePrefix)
    // The name must be hex digits or hyphens, then a hyphen, digits and ".png", so no path
    // separator can reach File. After close, every name is rejected.
    val valid = !closed && name.matches(Regex("[a-fA-F0-9-]+-[0-9]+\\.png"))
    val file = if (valid) File(snapshotDirectory, name) else null
    // A missing file throws FileNotFoundException, an IOException, and ends in the 404 below.
    val body = try {
      file?.let { FileInputStream(it) }
    } catch (_: IOException) {
      null
    }
    if (body != null) {
      return WebResourceResponse(
        "image/png",
        null,
        200,
        "OK",
        mapOf("Cache-Control" to "no-store"),
        body,
      )
    }
    // An empty 404 covers invalid names, closed projections and unreadable files.
    return WebResourceResponse(
      "text/plain",
      "UTF-8",
      404,
      "Not Found",
      emptyMap(),
      ByteArrayInputStream(ByteArray(0)),
    )
  }

  /** Cover the web content with native views at drag start when a ready token allows it. */
  internal fun coverBeforeScroll(drag: NativeUIWindowInteraction.Drag) {
    // The drag must concern this WebView (or no WebView), and the projection must be open,
    // resumed, visible and set to the native destination.
    if (drag.nativeWebView != null && drag.nativeWebView != webView || closed || suspended || !visible || destination != "native") return
    val notified = notificationDestination
    if (notified != null && notified != "native") return
    // Pre-covering needs VIEW mode and a placement handler, and must not already be projecting,
    // because release later depends on that placement.
    if (captureMode != CaptureMode.VIEW || updatePlacement == null || isProjecting) return
    val token = latestReadyToken ?: return
    // Uses only the newest token the web has drawn, and only if it is not already hiding native
    // views.
    if (token !in webReadyTokens || snapshots.hidesNativeViews(token)) return
    val gesture = dragScroll ?: return
    val viewport = gesture.optJSONObject("viewport") ?: return
    val origin = IntArray(2)
    webView.getLocationOnScreen(origin)
    // Converts the screen touch to web units. For example, downX 500, a WebView at x 20 and
    // dragScale 3 give 160.
    val localX = (drag.downX - origin[0]) / dragScale
    val localY = (drag.downY - origin[1]) / dragScale
    // The touch must fall inside the WebView and inside the gesture's viewport rectangle.
    if (localX < 0f || localY < 0f || localX >= webView.width / dragScale ||
      localY >= webView.height / dragScale ||
      !containsRect(localX, localY, viewport)
    ) return
    // The dominant axis chooses the delta. For example, dx 4 and dy -10 use Y with a delta of -10.
    val usesY = abs(drag.dy) > abs(drag.dx)
    val delta = if (usesY) drag.dy else drag.dx
    val position = gesture.optDouble(if (usesY) "offsetY" else "offsetX")
    // Remaining scroll distance. For example, rangeY 1000 with offsetY 1000 gives end 0.
    val end = gesture.optDouble(if (usesY) "rangeY" else "rangeX") - position
    // Stops when the content cannot scroll that way: a positive delta already at position 0, a
    // negative delta with no distance left, or a non-finite or negative value.
    if (!position.isFinite() || !end.isFinite() || position < 0 || end < 0 ||
      delta > 0f && position <= 0 ||
      delta < 0f && end <= 0
    ) return
    val selected = captured[token] ?: return
    val viewMap = views()
    // The prepared views must still be the same instances, shown and laid out, and capture must be
    // allowed.
    if (selected.isEmpty() || selected.any { viewMap[it.key] !== it.value || !it.value.isShown || it.value.isLayoutRequested } || !canCapture()) return
    // Any scale or rotation on the WebView, the views or their ancestors aborts, because frames
    // are compared as plain translated rectangles.
    if (!translationOnly(webView) || !selected.values.all(::translationOnly)) return
    // Each view's size must match its anchor within 0.1 px, or the snapshot would not line up.
    if (selected.any { (identifier, view) ->
        val anchor = anchors[token]?.get(identifier)?.native
        anchor == null || abs(anchor.width() - view.width) >= 0.1f ||
          abs(anchor.height() - view.height) >= 0.1f
      }
    ) return
    // When the drag is not tied to a WebView, a touch that lands on a native view is left to that
    // view.
    if (drag.nativeWebView == null && selected.values.any { view ->
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        drag.downX >= location[0] && drag.downX < location[0] + view.width &&
          drag.downY >= location[1] && drag.downY < location[1] + view.height
      }
    ) return
    // On success the token counts as unclaimed, so release will require a placement, and the web
    // is told through a reply with a null key.
    if (!snapshots.coverView(token, window, webView, selected.values.distinct())) return
    isProjecting = true
    unclaimedDragToken = token
    reply(null, JSONObject().put("active", true).put("precovered", token))
  }

  // A half-open rectangle test; a missing field reads as NaN, which makes the test false.
  private fun containsRect(x: Float, y: Float, rect: JSONObject) =
    x >= rect.optDouble("x") && y >= rect.optDouble("y") &&
      x < rect.optDouble("x") + rect.optDouble("width") &&
      y < rect.optDouble("y") + rect.optDouble("height")

  // Walks the parent chain while parents are Views; every level must have unit scale and no
  // rotation.
  private fun translationOnly(view: View): Boolean = generateSequence(view, { it.parent as? View }).all { current ->
    current.scaleX == 1f && current.scaleY == 1f && current.rotation == 0f &&
      current.rotationX == 0f && current.rotationY == 0f
  }

  /**
   * Hands a touch on the projected WebView back to the web runtime.
   * Returns false when the touch is not handled here.
   */
  internal fun restoreForContact(
    event: MotionEvent,
    onFinished: (Boolean) -> Unit,
  ): Boolean {
    // Handles a touch only while projecting to native and not hidden, suspended or closed.
    if (closed || suspended || !visible || !isProjecting || destination != "native") return false
    // Every source view must be hosted inside the WebView's scrolling, according to
    // NativeUIScrollHosting.owns.
    if (views().values.any { !NativeUIScrollHosting.owns(it, webView) }) return false
    val origin = IntArray(2)
    webView.getLocationOnScreen(origin)
    // Raw screen coordinates must fall within the WebView's on-screen bounds.
    if (event.rawX < origin[0] || event.rawY < origin[1] || event.rawX >= origin[0] + webView.width || event.rawY >= origin[1] + webView.height) return false
    // Uses the first captured token whose snapshot currently hides the native views.
    val token = captured.keys.firstOrNull { snapshots.hidesNativeViews(it) } ?: return false
    pendingContact = onFinished
    // Stops any running fling before the web runtime takes the touch.
    webView.flingScroll(0, 0)
    val payload = JSONArray().put(id).put(token)
    // If the runtime does not answer "true", including the null result from an origin mismatch,
    // the callback finishes at once with true. A claimed touch instead finishes when a reveal
    // completes in afterNativeDraw.
    evaluate(
      "globalThis.WebViewNativeUIEngineRuntime?.contact(..." +
        payload + ")",
    ) { claimed ->
      if (claimed != "true" && pendingContact === onFinished) finishContact(true)
    }
    // A 900 ms fallback reports false. The identity check keeps this timer from finishing a later
    // contact's callback.
    webView.postDelayed({ if (pendingContact === onFinished) finishContact(false) }, 900L)
    return true
  }

  // Clears the slot before invoking, so a nested call cannot invoke the same callback twice.
  private fun finishContact(ready: Boolean) {
    val callback = pendingContact
    pendingContact = null
    callback?.invoke(ready)
  }

  // After a reset, the current window interaction state is passed back to the snapshots.
  private fun resetSnapshots() {
    latestReadyToken = null
    unclaimedDragToken = null
    snapshots.reset()
    snapshots.interaction(windowInteracting)
  }

  // Rectangle relative to the WebView. For example, a 50x40 view at window position (100,300) with
  // the WebView at (0,200) gives (100,100,150,140).
  private fun frame(view: View): RectF {
    val viewPosition = IntArray(2)
    val webViewPosition = IntArray(2)
    view.getLocationInWindow(viewPosition)
    webView.getLocationInWindow(webViewPosition)
    return RectF(
      (viewPosition[0] - webViewPosition[0]).toFloat(),
      (viewPosition[1] - webViewPosition[1]).toFloat(),
      (viewPosition[0] - webViewPosition[0] + view.width).toFloat(),
      (viewPosition[1] - webViewPosition[1] + view.height).toFloat(),
    )
  }

  /** Handles one control message from the web runtime. */
  private fun receive(payload: JSONObject) {
    if (closed) return
    val key = payload.optString("key")
    if (!key.startsWith("$id:")) return
    val page = key.split(":").getOrNull(1)
    // A different document id drops every token and bumps the generation, so draw waits started
    // for the old page are discarded.
    if (documentID != page) {
      coverGeneration += 1
      prepareNativeReveal()
      resetSnapshots()
      webReadyTokens.clear()
      captured.clear()
      anchors.clear()
      documentID = page
    }
    // Success results are dropped if the projection closed or the document changed while waiting;
    // error replies call reply directly.
    fun complete(result: JSONObject) {
      if (!closed && documentID == page) reply(key, result)
    }
    val request = payload.optJSONObject("request") ?: return
    val token = request.optString("token")
    when (request.optString("action")) {
      "destination" -> {
        // An unknown destination leaves the state unchanged but is still acknowledged.
        request.optString("destination").takeIf {
          it == "native" || it == "web" || it == "none"
        }?.let { destination = it; connected = true }
        complete(JSONObject())
      }
      "change" -> {
        // captureOwner is null when absent, not an empty string.
        snapshots.invalidateAcquisitions(
          if (request.has("captureOwner")) request.optString("captureOwner") else null,
          request.optBoolean("retainPending"),
        )
        complete(JSONObject())
      }
      "prepared" -> {
        // The token becomes ready only if a web draw was seen while the projection stayed open,
        // visible and held the token; the reply is sent either way.
        awaitWebDraw(webView, { !closed && !suspended && visible && token in captured }) { ready ->
          if (ready) {
            webReadyTokens.add(token)
            latestReadyToken = token
          }
          complete(JSONObject())
        }
      }
      "resume" -> {
        coverGeneration += 1
        // Reveals native views only when the last restore succeeded or none was attempted since
        // the last cover.
        if (restoreAccepted && !suspended) {
          prepareNativeReveal()
          snapshots.restoreViews()
          snapshots.finishCovering()
          // Replies after a native frame has drawn, or with an error after the 250 ms timeout in
          // afterNativeDraw.
          afterNativeDraw({ complete(JSONObject()) }) {
            reply(key, JSONObject(), "Native UI did not draw")
          }
        } else reply(key, JSONObject(), "Native UI geometry changed or hidden")
      }
      "values" -> {
        try {
          // Exceptions thrown by readValues become error replies instead of escaping the listener.
          complete(JSONObject().put("values", readValues?.invoke() ?: JSONObject()))
        } catch (error: Exception) {
          reply(key, JSONObject(), error.message ?: "Cannot read native values")
        }
      }
      "painted" -> {
        // VIEW mode keeps no web image copy, so there is nothing to retire.
        if (captureMode == CaptureMode.VIEW) {
          complete(JSONObject())
        } else {
          snapshots.retireCopyAfterWebDraw(token, webView) { ready ->
            if (ready) complete(JSONObject()) else reply(key, JSONObject(), "Web image did not draw")
          }
        }
      }
      "restored" -> {
        snapshots.retireCopy(token, false)
        complete(JSONObject())
      }
      "prepare" -> {
        // Missing ids give an empty selection, which takes the early reply below with no token.
        val selection = request.optJSONArray("ids")?.let { List(it.length()) { index -> it.optString(index) } }
          ?: emptyList()
        val targets = views().filterKeys { it in selection }
        // Every requested id must map to a source view. Otherwise the reply is an empty result
        // with no token.
        if (!visible || !canCapture() || selection.isEmpty() || targets.size != selection.size) {
          complete(JSONObject()); return
        }
        val scrollableTarget = targets.values.any { view -> NativeUIScrollHosting.owns(view, webView) }
        // The request is changed in place to tell the snapshots whether scrolling must stop before
        // capture.
        request.put("stopScrollBeforeCapture", scrollableTarget)
        // Frames, views and the VIEW-mode map are passed as lambdas and read when capture runs;
        // captureFrames returns an empty map if the views are not ready by then.
        snapshots.prepareContact(
          request,
          window,
          webView,
          { captureFrames(targets) },
          { targets.values.toList() },
          if (captureMode == CaptureMode.VIEW) ({ targets }) else null,
        ) { result ->
          val prepared = result.optString("token").ifEmpty { null }
          // Only a non-empty returned token records the targets and the anchors converted to
          // WebView pixels.
          if (prepared != null) {
            captured[prepared] = targets
            // WebView pixels per web unit. For example, 1080 / 360 gives 3; a missing
            // viewportWidth produces NaN.
            val scale = (webView.width / request.optDouble("viewportWidth")).toFloat()
            val parts = result.optJSONArray("parts") ?: JSONArray()
            anchors[prepared] = buildMap {
              for (index in 0 until parts.length()) {
                val part = parts.getJSONObject(index)
                val left = part.getDouble("x").toFloat() * scale
                val top = part.getDouble("y").toFloat() * scale
                // Part frame in WebView pixels. For example, x 10 and width 100 at scale 3 give 30
                // to 330.
                val frame = RectF(
                  left,
                  top,
                  left + part.getDouble("width").toFloat() * scale,
                  top + part.getDouble("height").toFloat() * scale,
                )
                val ids = part.getJSONArray("ids")
                for (offset in 0 until ids.length()) {
                  val identifier = ids.getString(offset)
                  if (identifier in targets) {
                    // anchorBounds is relative to the part. For example, part left 30 plus anchor
                    // x 5 at scale 3 gives 45.
                    val anchor = part.getJSONObject("anchorBounds")
                    put(identifier, Anchor(
                      RectF(
                        left + anchor.getDouble("x").toFloat() * scale,
                        top + anchor.getDouble("y").toFloat() * scale,
                        left + (anchor.getDouble("x") + anchor.getDouble("width")).toFloat() * scale,
                        top + (anchor.getDouble("y") + anchor.getDouble("height")).toFloat() * scale,
                      ),
                      frame,
                    ))
                  }
                }
              }
            }
            // In VIEW mode the native views are projected directly, so the captured bitmaps are
            // discarded.
            if (captureMode == CaptureMode.VIEW) snapshots.discardViewBitmaps(prepared)
          }
          complete(result)
        }
      }
      "cover" -> {
        coverGeneration += 1
        val generation = coverGeneration
        val selected = captured[token] ?: emptyMap<String, View>()
        val acquired = views()
        // Accepted only if every prepared view is still the identical instance returned by
        // views().
        val accepted = visible && canCapture() && selected.isNotEmpty() &&
          selected.all { (identifier, view) -> acquired[identifier] === view }
        // Parts are optional, but parts that do not yield frames answer shown false.
        val geometry = if (request.has("parts")) snapshots.projectionFrames(request, webView) else null
        if (request.has("parts") && geometry == null) {
          complete(JSONObject().put("shown", false)); return
        }
        restoreAccepted = true
        if (captureMode == CaptureMode.VIEW && accepted) {
          // If the web already drew this token, cover now. Otherwise wait for a draw and check
          // everything again, including the generation, before covering.
          if (token in webReadyTokens) complete(JSONObject().put("shown", coverView(token, selected)))
          else {
            fun stillAccepted() = !closed && generation == coverGeneration && !suspended && visible &&
              captured[token] == selected &&
              selected.all { (identifier, view) -> views()[identifier] === view } && canCapture()
            awaitWebDraw(webView, { stillAccepted() }) { drawn ->
              val acceptedAfterDraw = drawn && stillAccepted()
              if (acceptedAfterDraw) webReadyTokens.add(token)
              complete(JSONObject().put("shown", acceptedAfterDraw && coverView(token, selected)))
            }
          }
        } else complete(JSONObject().put(
          "shown",
          accepted && snapshots.cover(token, window, webView, selected.values.distinct(), true, frames = geometry),
        ))
      }
      "reset" -> {
        // Placement is applied first only while shown; a false result stops here and keeps all
        // token state.
        coverGeneration += 1
        if (!suspended && visible && !applyPlacement(request, token, key)) return
        prepareNativeReveal()
        resetSnapshots()
        webReadyTokens.clear()
        captured.clear()
        anchors.clear()
        complete(JSONObject())
      }
      "connect" -> {
        if (!connected) {
          destination = if (views().values.any { it.visibility == View.VISIBLE }) "native" else "none"
          connected = true
        }
        // A destination chosen by native events takes precedence over the connect-time choice.
        complete(JSONObject().put("destination", notificationDestination ?: destination))
      }
      "restore" -> {
        coverGeneration += 1
        // Stays false if any check below fails, which makes a later "resume" reply with an error.
        restoreAccepted = false
        if (suspended || !visible) { complete(JSONObject().put("shown", false)); return }
        val frames = snapshots.projectionFrames(request, webView)
        if (frames == null) { complete(JSONObject().put("shown", false)); return }
        if (!applyPlacement(request, token, key)) return
        prepareNativeReveal()
        val targetViews = views()
        // Any missing or swapped view, missing anchor, or size change above 0.1 px in the native
        // frame or the image frame answers shown false.
        if (frames.any { (identifier, imageFrame) ->
            val view = targetViews[identifier]
            val anchor = anchors[token]?.get(identifier)
            view == null || captured[token]?.get(identifier) !== view || anchor == null ||
              abs(frame(view).width() - anchor.native.width()) >= 0.1f ||
              abs(frame(view).height() - anchor.native.height()) >= 0.1f ||
              abs(imageFrame.width() - anchor.image.width()) >= 0.1f ||
              abs(imageFrame.height() - anchor.image.height()) >= 0.1f
          }
        ) { complete(JSONObject().put("shown", false)); return }
        // Without a placement callback, translation moves each view to the image position. For
        // example, anchor native left 45, anchor image left 30, frame left 80 and current left 45
        // give translationX += 50.
        if (updatePlacement == null || request.optJSONObject("placement") == null) for ((identifier, imageFrame) in frames) {
          val view = targetViews.getValue(identifier)
          val current = frame(view)
          val anchor = anchors.getValue(token).getValue(identifier)
          view.translationX += anchor.native.left + imageFrame.left - anchor.image.left - current.left
          view.translationY += anchor.native.top + imageFrame.top - anchor.image.top - current.top
        }
        // VIEW mode counts as accepted once the checks pass; otherwise the snapshot restore
        // decides.
        restoreAccepted = if (captureMode == CaptureMode.VIEW) true else snapshots.restore(token, window, webView, frames)
        complete(JSONObject().put("shown", restoreAccepted))
      }
      "track" -> {
        val width = request.optDouble("viewportWidth")
        // The gesture is stored only when the viewport width is finite and positive; otherwise
        // tracking is cleared.
        dragScroll = width
          .takeIf { it.isFinite() && it > 0 }
          ?.let { request.optJSONObject("gesture") }
        if (dragScroll != null) dragScale = (webView.width / width).toFloat()
        complete(JSONObject().put("tracked", false))
      }
      "release" -> {
        val owned = ownsHiddenToken(token)
        if (owned) {
          // A token that was pre-covered at drag start and not yet claimed by cover needs a
          // placement from the web before it can be released.
          if (unclaimedDragToken == token && request.optJSONObject("placement") == null) {
            complete(JSONObject().put("requiresPlacement", true))
            return
          }
          if (!applyPlacement(request, token, key)) return
          prepareNativeReveal()
        }
        if (unclaimedDragToken == token) unclaimedDragToken = null
        snapshots.release(token)
        webReadyTokens.remove(token)
        if (latestReadyToken == token) latestReadyToken = null
        captured.remove(token)
        anchors.remove(token)
        // Waits for a native frame only when this token was hiding the native views; otherwise it
        // acknowledges at once.
        if (owned) afterNativeDraw({ complete(JSONObject()) }) {
          reply(key, JSONObject(), "Native UI did not draw")
        } else complete(JSONObject())
      }
      "visibility" -> {
        coverGeneration += 1
        // A suspended projection stays invisible regardless of the request.
        visible = request.optBoolean("visible") && !suspended
        if (visible) {
          if (!applyPlacement(request, token, key)) return
          prepareNativeReveal()
          snapshots.restoreViews()
        } else {
          isProjecting = false
          snapshots.dismiss()
        }
        if (visible) {
          // Only views still INVISIBLE are made VISIBLE, so visibility changed elsewhere in the
          // meantime is kept.
          hiddenByProjection.filter { it.visibility == View.INVISIBLE }.forEach {
            it.visibility = View.VISIBLE
          }
          hiddenByProjection.clear()
        } else views().values.filter { it.visibility == View.VISIBLE }.forEach {
          hiddenByProjection.add(it)
          it.visibility = View.INVISIBLE
        }
        complete(JSONObject())
      }
      else -> complete(JSONObject())
    }
  }

  // Returns an empty map, which snapshots treat as not ready, unless every view is the same
  // instance, shown and not awaiting layout.
  private fun captureFrames(selectedViews: Map<String, View>): Map<String, RectF> {
    val acquired = views()
    val ready = visible && canCapture() &&
      selectedViews.all { (identifier, view) ->
        acquired[identifier] === view && view.isShown && !view.isLayoutRequested
      }
    return if (ready) selectedViews.mapValues { frame(it.value) } else emptyMap()
  }

  private fun coverView(token: String, selectedViews: Map<String, View>): Boolean {
    val shown = snapshots.coverView(token, window, webView, selectedViews.values.distinct())
    // A cover the web asked for claims the token, so release no longer demands a placement.
    if (shown) { isProjecting = true; unclaimedDragToken = null }
    return shown
  }

  /** Apply the web-provided placement while the token still owns the hidden native views. */
  private fun applyPlacement(
    request: JSONObject,
    token: String,
    key: String,
  ): Boolean {
    // Without a placement there is nothing to apply, and the result is true.
    if (closed || suspended || !visible) return false
    val placement = request.optJSONObject("placement") ?: return true
    val selected = captured[token]
    val acquired = views()
    // The token must still hide the native views, and every prepared view must be the current
    // instance.
    val currentOwner = snapshots.hidesNativeViews(token) && selected?.isNotEmpty() == true &&
      selected.all { (identifier, view) -> acquired[identifier] === view }
    if (!currentOwner) {
      reply(key, JSONObject(), "Native placement token is no longer active")
      return false
    }
    return try {
      // The callback may hide or close the projection, so the result rechecks closed, suspended
      // and visible afterwards.
      updatePlacement?.invoke(placement)
      // The callback may hide or close this projection; re-check before continuing.
      !closed && !suspended && visible
    } catch (error: Exception) {
      reply(key, JSONObject(), error.message ?: "Native placement update failed")
      false
    }
  }

  // True only when the snapshots hide the views for this token and the prepared instances are
  // still current.
  private fun ownsHiddenToken(token: String): Boolean {
    val selected = captured[token] ?: return false
    val acquired = views()
    return snapshots.hidesNativeViews(token) && selected.isNotEmpty() &&
      selected.all { (identifier, view) -> acquired[identifier] === view }
  }

  private fun afterNativeDraw(onDraw: () -> Unit, onTimeout: () -> Unit) {
    val root = window.decorView
    val observer = root.viewTreeObserver
    var finished = false
    lateinit var listener: ViewTreeObserver.OnDrawListener
    // Defer one display frame, then return to the UI queue before reporting.
    val complete = Runnable {
      if (!finished) {
        finished = true
        if (observer.isAlive) observer.removeOnDrawListener(listener)
        onDraw()
        // A successful reveal ends a pending touch handoff with true once native is showing again.
        if (!closed && visible && !suspended && !isProjecting) finishContact(true)
      }
    }
    listener = ViewTreeObserver.OnDrawListener {
      // Each draw posts a completion; the finished flag makes only the first one count.
      root.postOnAnimation { root.post(complete) }
    }
    observer.addOnDrawListener(listener)
    // Forces a draw so the listener fires even when nothing else changed.
    root.invalidate()
    // If no draw completes within 250 ms, the timeout path runs and any pending contact gets
    // false.
    root.postDelayed({
      if (!finished) {
        finished = true
        if (observer.isAlive) observer.removeOnDrawListener(listener)
        onTimeout()
        finishContact(false)
      }
    }, 250L)
  }

  private fun reply(key: String?, value: JSONObject, error: String? = null) {
    if (closed) return
    if (runtime == Runtime.CORDOVA) {
      // Cordova cannot load file URLs directly; route snapshot files through handleResource.
      val parts = value.optJSONArray("parts")
      if (parts != null) {
        for (index in 0 until parts.length()) {
          val part = parts.getJSONObject(index)
          val uri = Uri.parse(part.optString("url"))
          if (uri.scheme == "file") {
            part.put("url", "/__native_ui_engine__/" + id + "/" + uri.lastPathSegment)
          }
        }
      }
    }
    // The runtime receives [id, key or null, value, error or null]; a null key marks an
    // unsolicited message.
    val payload = JSONArray().put(id).put(key ?: JSONObject.NULL).put(value).put(error ?: JSONObject.NULL)
    evaluate(
      "globalThis.WebViewNativeUIEngineRuntime?.receive(..." +
        payload + ")",
    )
  }

  /**
   * Hide this projection and report whether the web runtime accepted it.
   */
  fun hide(complete: (Boolean) -> Unit = {}) {
    // Hiding applies immediately on the native side; the callback only reports whether the web
    // runtime agreed.
    check(Looper.myLooper() == Looper.getMainLooper())
    coverGeneration += 1
    isProjecting = false
    suspended = true
    visible = false
    destination = "none"
    notificationDestination = "none"
    connected = true
    snapshots.dismiss()
    webReadyTokens.clear()
    views().values.filter { it.visibility == View.VISIBLE }.forEach {
      hiddenByProjection.add(it)
      it.visibility = View.INVISIBLE
    }
    // The flag guarantees complete runs once, whether the timeout or the script result arrives
    // first.
    var finished = false
    val timeout = Runnable {
      if (!finished) {
        finished = true
        complete(false)
      }
    }
    webView.postDelayed(timeout, 5_000L)
    // Only the JavaScript result true counts as acceptance; the null from an origin mismatch
    // reports false.
    evaluate("globalThis.WebViewNativeUIEngineRuntime?.hide('$id') === true") { value ->
      if (!finished) {
        finished = true
        webView.removeCallbacks(timeout)
        complete(value == "true")
      }
    }
  }

  /** Resume the projection after [hide]. */
  fun show() {
    check(Looper.myLooper() == Looper.getMainLooper())
    // show does not set visible back to true; that waits for a "visibility" action from the web.
    suspended = false
    destination = "native"
    notificationDestination = "native"
    connected = true
    evaluate("globalThis.WebViewNativeUIEngineRuntime?.show('$id')")
  }

  override fun close() {
    // Runs before the closed check, so a repeated close still clears any pending contact.
    finishContact(false)
    if (closed) return
    closed = true
    isProjecting = false
    coverGeneration += 1
    stopObservers()
    evaluate("globalThis.WebViewNativeUIEngineRuntime?.stop('$id')")
    script.remove()
    registrations[webView]?.remove(id)
    // When the destination is "none", native visibilities recorded before snapshots close are
    // reapplied. Otherwise views this class hid become VISIBLE again.
    val retainNative = (notificationDestination ?: destination) == "none"
    val retained = if (retainNative) {
      // Record visibilities before snapshots close so they can be reapplied afterwards.
      (views().values + hiddenByProjection + captured.values.flatMap { it.values })
        .associateWith { it.visibility }
    } else emptyMap()
    snapshots.close()
    webReadyTokens.clear()
    captured.clear()
    anchors.clear()
    if (retainNative) retained.forEach { (view, visibility) -> view.visibility = visibility }
    else hiddenByProjection.filter { it.visibility == View.INVISIBLE }.forEach {
      it.visibility = View.VISIBLE
    }
    hiddenByProjection.clear()
  }

  companion object {
    /**
     * Weak keys and weak values, so a registration does not keep the WebView or a projection
     * alive.
     */
    private val registrations = WeakHashMap<WebView, MutableMap<String, WeakReference<NativeUIProjection>>>()
    private val origins = WeakHashMap<WebView, Set<String>>()

    @JvmOverloads
    @JvmStatic
    fun install(webView: WebView, allowedOrigins: Set<String>? = null) {
      check(Looper.myLooper() == Looper.getMainLooper())
      val resolved = allowedOrigins ?: origins[webView] ?: ProjectionOrigins.configured(webView.context)
      // Installing again for the same WebView does nothing if the origins match and throws if they
      // differ.
      if (registrations.containsKey(webView)) {
        require(origins[webView] == resolved) { "Native UI channel origins cannot change" }
        return
      }
      // The listener must exist before the first navigation, so only an unset URL or about:blank
      // is allowed.
      check(webView.url == null || webView.url == "about:blank") {
        "Install NativeUIProjection during plugin load, before WebView navigation"
      }
      val projections = mutableMapOf<String, WeakReference<NativeUIProjection>>()
      if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
        throw UnsupportedOperationException("WebView message listeners are required")
      }
      WebViewCompat.addWebMessageListener(
        webView,
        "nativeUIEngine",
        resolved,
      ) { _, message, _, isMainFrame, _ ->
        if (!isMainFrame) return@addWebMessageListener
        val payload = runCatching { JSONObject(message.data.orEmpty()) }.getOrNull() ?: return@addWebMessageListener
        // The part of the key before the first colon selects the projection; unknown or closed ids
        // are dropped.
        projections[payload.optString("key").substringBefore(":")]?.get()
          ?.takeIf { !it.closed }
          ?.receive(payload)
      }
      registrations[webView] = projections
      origins[webView] = resolved.toSet()
    }
  }

  init {
    check(Looper.myLooper() == Looper.getMainLooper())
    // Placement handoff is accepted only with VIEW capture mode.
    require(updatePlacement == null || captureMode == CaptureMode.VIEW) { "Placement handoff requires VIEW capture mode" }
    require(projectionSelector.isNotBlank())
    require(captureDelayMs >= 0) { "captureDelayMs must be nonnegative" }
    val configuration = JSONObject()
      .put("runtime", if (runtime == Runtime.CORDOVA) "cordova" else "capacitor")
      .put("id", id)
      .put("plugin", plugin)
      .put("projectionSelector", projectionSelector)
      .put("captureDelayMs", captureDelayMs)
      .put("receiveListeners", receiveListeners.configuration())
      .put("failedFallback", failedFallback.value)
      .put("captureMode", if (captureMode == CaptureMode.VIEW) "view" else "composited")
    // Value bindings are sent only when readValues can answer "values" requests.
    if (readValues != null) {
      configuration.put("values", JSONObject(
        values.mapValues { it.value.configuration() },
      ))
    }
    if (updatePlacement != null) configuration.put("placementHandoff", true).put("nativeDragHandoff", true)
    val runtimeSource = webView.context.assets.open("native-ui-engine.js").bufferedReader().use { it.readText() }
    // The guard defines the runtime once per document, while start runs once for each projection's
    // configuration.
    val bootstrap = "if (!globalThis.WebViewNativeUIEngineRuntime) { $runtimeSource } " +
      "WebViewNativeUIEngineRuntime.start($configuration).catch(console.error);"
    if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
      throw UnsupportedOperationException("WebView document-start scripts are required")
    }
    // Ensures the shared listener exists before this projection registers its id.
    install(webView, resolvedOrigins)
    registrations.getValue(webView)[id] = WeakReference(this)
    var activeScript: ScriptHandler? = null
    try {
      activeScript = WebViewCompat.addDocumentStartJavaScript(
        webView,
        bootstrap,
        resolvedOrigins,
      )
      // Document-start scripts apply only to later documents, so the bootstrap is also run in the
      // current document if its origin is allowed.
      evaluate(bootstrap)
      script = activeScript
    } catch (error: Exception) {
      // Undo the registration and any installed document-start script before rethrowing.
      activeScript?.remove()
      registrations[webView]?.remove(id)
      snapshots.close()
      throw error
    }
    // Snapshot interaction updates go to the web as unsolicited replies.
    val stopObserving = snapshots.observeInteractions(window) { reply(null, it) }
    // Drags may trigger coverBeforeScroll, touches may go to restoreForContact, and the
    // interaction flag is kept for resetSnapshots.
    val stopObservingWindow = NativeUIWindowInteraction.observe(
      window,
      ::coverBeforeScroll,
      ::restoreForContact,
    ) { windowInteracting = it }
    stopObservers = { stopObservingWindow(); stopObserving() }
  }
}
