/*
 * Captures regions of a window, or of given source views, into bitmaps, writes each region to a
 * PNG file, and answers with a token plus per-part file URIs and frames scaled to web viewport
 * units. It can then lay those bitmaps over the window's decor overlay while hiding the native
 * views. Requests enter through handle: "prepare" runs prepareContact and then prepareCapture,
 * which samples the frames until they stop moving. capture takes the pixels and encodes them on a
 * background executor, and deliver registers the result under a token; cover, restore and
 * retireCopyAfterWebDraw show and remove the overlay for a token. The captures, cache,
 * acquisitions and the generation and epoch counters are shared state; most methods assert the
 * main looper and rely on that single thread for ordering.
 */
package io.github.miretia.engine

import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.RectF
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.PixelCopy
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.Window
import android.webkit.WebView
import android.widget.ImageView
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.lang.ref.WeakReference
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor

/**
 * Owns every capture token, the current overlay copy and the hidden-view list. close stops
 * interaction observation, runs reset so all captures are released, and shuts down the
 * per-instance encoder.
 */
class NativeUISnapshots(private val directory: File) : AutoCloseable {
  /**
   * One encoded region: the element id, its frame in reference-view pixels relative to the
   * reference origin, the bitmap used for overlays, and the PNG file whose URI is sent out.
   */
  private data class Part(
    val id: String,
    val frame: RectF,
    val bitmap: Bitmap,
    val file: File
  )

  /**
   * Geometry recorded at capture time. valid() compares it with the live window and reference so
   * that a token is only usable while these sizes and the reference origin are unchanged.
   */
  private data class Capture(
    val rootWidth: Int,
    val rootHeight: Int,
    val origin: List<Int>,
    val referenceWidth: Int,
    val referenceHeight: Int,
    val parts: List<Part>
  )


  /**
   * Attributes of a source view that are compared to decide cache reuse. The Configuration is
   * copied so that later changes to the view's resources do not alter the stored value.
   */
  private data class ViewState(
    val width: Int,
    val height: Int,
    val direction: Int,
    val alpha: Float,
    val configuration: Configuration
  )

  /**
   * Last capture made from source views, reusable when its revision, views, window, states and
   * arrangement still match. Its parts can share bitmaps with registered captures, so
   * releasePixelsIfUnused checks both places.
   */
  private data class ViewCache(
    val revision: Long,
    val views: Map<String, View>,
    val regions: Map<String, Rect>,
    val window: WeakReference<Window>,
    val states: Map<String, ViewState>,
    val parts: List<Part>
  )

  /**
   * Overlay ImageViews shown for a token. entry is true for copies made through cover and false
   * for a plain restore; expiry and retirement match on it.
   */
  private data class Copy(
    val token: String,
    val entry: Boolean,
    val root: ViewGroup,
    val views: List<ImageView>
  )

  /**
   * A capture request tied to a touch contact, stored in acquisitions under its owner so each
   * owner has at most one. epoch binds it to the observation session, so stopping or resetting
   * makes it stale in current().
   */
  private class Acquisition(
    val id: String,
    val owner: String,
    val epoch: Long
  ) {
    /**
     * Reports whether a motion event lands on a visible source view; contact uses it to pick jobs.
     */
    var hit: ((MotionEvent) -> Boolean)? = null
    /**
     * Set when a contact selects the job. A pinned job stays current while touching, stops its own
     * sampling loop and waits for run, and invalidateAcquisitions removes it without cancelling
     * it.
     */
    var pinned = false
    /**
     * Set once pixels are acquired; from then on every contact selects the job and completes it at
     * once.
     */
    var pixels = false
    /**
     * Fails the pending capture; prepareCapture installs it and finish clears it.
     */
    var cancel: (() -> Unit)? = null
    /**
     * Calls retry so that a contact forces a capture now instead of waiting for stable frames;
     * cleared once pixels arrive or the capture finishes.
     */
    var run: (() -> Unit)? = null
    var stop: ((MotionEvent) -> Unit)? = null
    /**
     * Completion owed to the current contact; finishContact runs it at most once.
     */
    var contact: (() -> Unit)? = null
    /**
     * The 750 ms runnable posted on contact; finishContact removes it.
     */
    var contactTimeout: Runnable? = null
    /**
     * Start of the captureDelayMs wait for this job; a retainPending invalidation moves it
     * forward, which restarts the wait.
     */
    var changedAt = SystemClock.uptimeMillis()
    /**
     * Token of the delivered capture; release uses it to drop the matching acquisition.
     */
    var token: String? = null
  }

  private val main = Handler(Looper.getMainLooper())
  /**
   * Single thread that runs encoding work; results come back through main.
   */
  private val encoder = Executors.newSingleThreadExecutor()
  /**
   * Token to Capture. Only tokens in this map are accepted by cover, restore and coverView.
   */
  private val captures = mutableMapOf<String, Capture>()
  /**
   * Tokens whose entry copy was removed by the 500 ms timeout. retireCopyAfterWebDraw reports
   * false for them until cover or release removes the token.
   */
  private val expiredEntries = mutableSetOf<String>()
  /**
   * Insertion-ordered map of owner to job.
   */
  private val acquisitions = linkedMapOf<String, Acquisition>()
  /**
   * Incremented when observation stops and on reset, which invalidates every in-flight acquisition
   * capture.
   */
  private var epoch = 0L
  private var stopObserver: (() -> Unit)? = null
  private var closed = false
  /**
   * Token plus each hidden view paired with its visibility before hiding.
   */
  private var hidden: Pair<String, List<Pair<View, Int>>>? = null
  private var viewCache: ViewCache? = null
  private var observedWindow: Window? = null
  private var interactionListener: ((JSONObject) -> Unit)? = null
  /**
   * Mirrors the observed interaction state. While true, captures without an acquisition are
   * refused or stop being current.
   */
  private var touching = false
  /**
   * Token of the last non-transient cover; cleared by release of that token, dismiss,
   * finishCovering and reset through release.
   */
  var coveringToken: String? = null
    private set
  /**
   * Incremented by changed, interaction, hide, dismiss and reset. A capture without an acquisition
   * stays current only while this equals the value stamped at its start.
   */
  private var generation = 0L
  /**
   * Allows one capture without an acquisition at a time; prepareCapture sets it and finish clears
   * it.
   */
  private var pending = false
  /**
   * The single overlay copy on screen, if any; restore replaces it.
   */
  private var copy: Copy? = null

  val supported: Boolean get() = true
  /**
   * True while some token's views are hidden.
   */
  val hidesNativeViews get() = hidden != null

  private fun viewState(view: View) = ViewState(
    width = view.width,
    height = view.height,
    direction = view.layoutDirection,
    alpha = view.alpha,
    configuration = Configuration(view.resources.configuration)
  )

  /**
   * Installs interaction observation on the window and returns an idempotent stop function; any
   * previous observer is stopped first. On contact, jobs that already have pixels or whose hit
   * matches are selected. The callback returns whether any selected job lacks pixels, and in that
   * case complete(true) fires once all selected jobs finish. Example: two jobs, one with pixels.
   * deferred is true and remaining is 2. The pixel job finishes immediately, leaving 1; the other
   * finishes after its capture or the 750 ms timeout, leaving 0, and complete(true) runs.
   */
  fun observeInteractions(window: Window, changed: (JSONObject) -> Unit): () -> Unit {
    onMain()
    stopObserver?.invoke()
    if (!supported || closed) return {}
    observedWindow = window
    interactionListener = changed
    var listening = true
    val remove = NativeUIWindowInteraction.observe(
      window,
      contact = { event, complete ->
        val selected = acquisitions.values
          .toList()
          .filter { it.pixels || it.hit?.invoke(event) == true }
        val deferred = selected.any { !it.pixels }
        var remaining = selected.size
        for (job in selected) {
          // Pinning keeps the job's capture alive during the touch and protects it from
          // cancellation by invalidateAcquisitions.
          job.pinned = true
          job.contact = {
            if (job.pixels) changed(JSONObject()
              .put("active", true)
              .put("captureID", job.id)
              .put("captureOwner", job.owner)
              .put("captureState", "processing"))
            remaining -= 1
            if (remaining == 0 && deferred) complete(true)
          }
          // The scroll stop is replayed only when this event actually hits the job's views.
          if (job.hit?.invoke(event) == true) {
            job.stop?.invoke(event)
          }
          if (job.pixels) {
            finishContact(job)
            continue
          }
          // On timeout, a job still capturing is failed through cancel, whose finish also
          // completes the contact; a job with no cancel only has its contact completed.
          val expired = Runnable {
            if (job.cancel != null) job.cancel?.invoke() else finishContact(job)
          }
          job.contactTimeout = expired
          main.postDelayed(expired, 750)
          // run triggers an immediate retry. When run is already null, the capture has ended and
          // only the contact is completed.
          if (job.run != null) job.run?.invoke() else finishContact(job)
        }
        deferred
      },
      listener = {
        interaction(it)
        changed(JSONObject().put("active", it))
      }
    )
    lateinit var stop: () -> Unit
    stop = {
      if (listening) {
        listening = false
        remove()
        observedWindow = null
        interactionListener = null
        // A new epoch makes current() false for captures owned by acquisitions of this session.
        epoch += 1
        // The values are copied first because cancel runs finish, which can remove entries from
        // the map during iteration.
        acquisitions.values.toList().forEach { it.cancel?.invoke() }
        acquisitions.clear()
      }
    }
    stopObserver = stop
    return stop
  }

  /**
   * Removes the timeout and runs the contact completion at most once, since job.contact is cleared
   * before it is invoked.
   */
  private fun finishContact(job: Acquisition) {
    job.contactTimeout?.let(main::removeCallbacks)
    job.contactTimeout = null
    val complete = job.contact
    job.contact = null
    complete?.invoke()
  }

  /**
   * Without an owner, every job is affected. With retainPending, jobs that have no pixels yet stay
   * registered and only their delay timer restarts; all other selected jobs are removed, and only
   * unpinned ones are cancelled.
   */
  internal fun invalidateAcquisitions(owner: String? = null, retainPending: Boolean = false) {
    val selected = if (owner == null) {
      acquisitions.values.toList()
    } else {
      acquisitions[owner]?.let(::listOf).orEmpty()
    }
    for (job in selected) {
      if (retainPending && !job.pixels) {
        job.changedAt = SystemClock.uptimeMillis()
        continue
      }
      acquisitions.remove(job.owner)
      if (!job.pinned) job.cancel?.invoke()
    }
  }

  internal fun hidesNativeViews(token: String): Boolean {
    onMain()
    return hidden?.first == token
  }

  private fun onMain() {
    check(Looper.myLooper() == Looper.getMainLooper())
  }

  /**
   * Position in window coordinates as [x, y], compared by value against stored origins.
   */
  private fun origin(view: View): List<Int> {
    val values = IntArray(2)
    view.getLocationInWindow(values)
    return values.toList()
  }

  /**
   * Dispatches a JSON request by its action. Every branch answers through complete, and rejected
   * input gets an empty success object; only "painted" and "restored" can report a failure.
   */
  fun handle(
    request: JSONObject,
    window: Window,
    webView: WebView,
    frames: (Set<String>, Long) -> Map<String, RectF>,
    views: (Set<String>) -> List<View>?,
    complete: (Result<JSONObject>) -> Unit
  ) {
    onMain()
    fun success(response: JSONObject) { complete(Result.success(response)) }
    val token = request.optString("token")
    when (request.optString("action")) {
      "prepare" -> {
        // Non-string entries become empty strings so that the check below rejects them.
        val identifiers = request.optJSONArray("ids")?.let { array ->
          List(array.length()) { index -> array.opt(index) as? String ?: "" }
        } ?: emptyList()
        val revision = request.optDouble("revision")
        val width = request.optDouble("viewportWidth")
        // The revision must be an integral number: 3.5 differs from optLong's 3 and is rejected,
        // and a missing revision is NaN. Ids must be non-empty and unique.
        if (identifiers.isEmpty() ||
          identifiers.any(String::isEmpty) ||
          identifiers.toSet().size != identifiers.size ||
          !revision.isFinite() ||
          revision != request.optLong("revision").toDouble() ||
          !width.isFinite() ||
          width <= 0) return success(JSONObject())
        val ids = identifiers.toSet()
        // All ids must have frames now. The lambda passed on queries again at each sample and
        // returns an empty map if any id is missing, which makes sampling fail.
        if (frames(ids, request.getLong("revision")).keys != ids) return success(JSONObject())
        prepareContact(
          request,
          window,
          webView,
          frames = { frames(ids, request.getLong("revision")).takeIf { it.keys == ids } ?: emptyMap() },
          views = { views(ids).orEmpty() },
          complete = ::success
        )
      }
      "cover" -> {
        // Views are looked up by the ids stored for the token; an unknown token gives no ids and
        // so "shown" is false.
        val viewIDs = identifiers(token)
        val matches = if (viewIDs.isEmpty()) null else views(viewIDs)
        // When parts are sent, they must project to exactly the token's ids or nothing is shown.
        val destinationFrames = if (request.has("parts")) {
          projectionFrames(request, webView)
        } else {
          null
        }
        val shown = matches != null &&
          (!request.has("parts") || destinationFrames != null) &&
          cover(
            token,
            window,
            webView,
            matches.distinct(),
            isTransient = request.optBoolean("transient"),
            frames = destinationFrames
          )
        success(JSONObject().put("shown", shown))
      }
      "reset" -> {
        reset()
        success(JSONObject())
      }
      "release" -> {
        release(token)
        success(JSONObject())
      }
      "restore" -> {
        // restore always needs parts here, so a missing or malformed part list answers with shown
        // false.
        val destinationFrames = projectionFrames(request, webView)
        success(
          JSONObject().put(
            "shown",
            destinationFrames != null && restore(token, window, webView, destinationFrames)
          )
        )
      }
      "painted", "restored" -> retireCopyAfterWebDraw(token, webView, request.optString("action") == "painted") {
        if (it) success(JSONObject())
        else complete(Result.failure(IllegalStateException("Web image did not draw")))
      }
      "change" -> {
        invalidateAcquisitions(
          owner = if (request.has("captureOwner")) request.optString("captureOwner") else null,
          retainPending = request.optBoolean("retainPending")
        )
        success(JSONObject())
      }
      else -> success(JSONObject())
    }
  }

  /**
   * Converts part frames from web viewport units to reference pixels using ratio = reference.width
   * / viewportWidth. Example: a 1080 px reference and a viewport of 360 give ratio 3, so x 10, y
   * 20, width 100, height 50 becomes RectF(30, 60, 330, 210). Any malformed part, a repeated id
   * anywhere, or an id set different from the token's ids yields null.
   */
  internal fun projectionFrames(request: JSONObject, reference: View): Map<String, RectF>? {
    val parts = request.optJSONArray("parts") ?: return null
    val viewportWidth = request.optDouble("viewportWidth")
    if (!viewportWidth.isFinite() || viewportWidth <= 0 || reference.width <= 0 || parts.length() == 0) {
      return null
    }
    val ratio = reference.width / viewportWidth
    val ids = LinkedHashSet<String>()
    val frames = linkedMapOf<String, RectF>()
    for (index in 0 until parts.length()) {
      val part = parts.optJSONObject(index) ?: return null
      val x = part.optDouble("x")
      val y = part.optDouble("y")
      val width = part.optDouble("width")
      val height = part.optDouble("height")
      if (!x.isFinite() || !y.isFinite() || !width.isFinite() || !height.isFinite() ||
        width <= 0 || height <= 0) return null
      val frame = RectF(
        (x * ratio).toFloat(),
        (y * ratio).toFloat(),
        ((x + width) * ratio).toFloat(),
        ((y + height) * ratio).toFloat()
      )
      if (!frame.valid()) return null
      val identifiers = part.optJSONArray("ids") ?: return null
      if (identifiers.length() == 0) return null
      for (offset in 0 until identifiers.length()) {
        val id = identifiers.opt(offset) as? String ?: return null
        if (id.isEmpty() || !ids.add(id)) return null
        frames[id] = frame
      }
    }
    return if (frames.isNotEmpty() && frames.keys == identifiers(request.optString("token"))) frames else null
  }

  /**
   * Any outside change cancels every unpinned acquisition and makes a running capture without an
   * acquisition stale.
   */
  fun changed() {
    onMain(); generation += 1; invalidateAcquisitions()
  }

  fun interaction(active: Boolean) {
    onMain(); touching = active; generation += 1
  }

  /**
   * Public entry point for a capture with no acquisition and no extra delay; it is refused while
   * another such capture is pending or while touching.
   */
  fun prepare(
    window: Window,
    reference: View,
    viewportWidth: Double,
    frames: () -> Map<String, RectF>,
    sourceViews: (() -> Map<String, View>)? = null,
    contentRevision: Long = 0,
    complete: (JSONObject) -> Unit
  ) = prepareCapture(
    window,
    reference,
    viewportWidth,
    frames,
    sourceViews,
    contentRevision,
    null,
    0,
    complete
  )

  /**
   * Creates an Acquisition only when captureID is non-empty and this window is the one being
   * observed; otherwise it falls back to a plain capture.
   */
  internal fun prepareContact(
    request: JSONObject,
    window: Window,
    reference: WebView,
    frames: () -> Map<String, RectF>,
    views: () -> List<View>,
    sourceViews: (() -> Map<String, View>)? = null,
    complete: (JSONObject) -> Unit
  ) {
    val identifier = request.optString("captureID").takeIf {
      it.isNotEmpty() && observedWindow === window
    }
    val job = identifier?.let { Acquisition(it, request.optString("captureOwner"), epoch) }
    if (job != null) {
      // Replaces any earlier job from the same owner, cancelling it unless it is pinned.
      invalidateAcquisitions(job.owner, retainPending = false)
      acquisitions[job.owner] = job
      // The global visible rect is shifted by the root view's screen position so that it can be
      // compared with the event's raw screen coordinates.
      job.hit = {
        views().any { view ->
          val rect = Rect()
          val origin = IntArray(2)
          view.rootView.getLocationOnScreen(origin)
          val visible = view.isShown && view.getGlobalVisibleRect(rect)
          rect.offset(origin[0], origin[1])
          visible && rect.contains(it.rawX.toInt(), it.rawY.toInt())
        }
      }
      if (request.optBoolean("stopScrollBeforeCapture")) {
        // Replays the touch on the web view and cancels it so any scroll stops.
        job.stop = { event ->
          val cancel = MotionEvent.obtain(event)
          val origin = IntArray(2)
          reference.getLocationOnScreen(origin)
          try {
            // Raw screen coordinates become web-view-local ones before the event is dispatched.
            cancel.setLocation(event.rawX - origin[0], event.rawY - origin[1])
            reference.onTouchEvent(cancel)
            cancel.action = MotionEvent.ACTION_CANCEL
            reference.onTouchEvent(cancel)
          } finally {
            cancel.recycle()
          }
        }
      }
      // Tells the listener that a contact-bound capture is armed, together with the current touch
      // state.
      interactionListener?.invoke(
        JSONObject()
          .put("active", touching)
          .put("capturePolicy", "preinteraction")
          .put("prepareDuringInteraction", true)
      )
    }
    prepareCapture(
      window,
      reference,
      request.optDouble("viewportWidth"),
      frames,
      sourceViews,
      request.optLong("revision"),
      job,
      request.optLong("captureDelayMs", 0).coerceAtLeast(0),
      complete
    )
  }

  /**
   * Waits until the frames are stable, then captures. Each attempt gets a ticket, so only the
   * newest attempt's result counts. It completes exactly once through finish, with a token on
   * success or an empty object on refusal, failure or staleness.
   */
  private fun prepareCapture(
    window: Window,
    reference: View,
    viewportWidth: Double,
    frames: () -> Map<String, RectF>,
    sourceViews: (() -> Map<String, View>)?,
    contentRevision: Long,
    acquisition: Acquisition?,
    delay: Long,
    complete: (JSONObject) -> Unit
  ) {
    onMain()
    if (!supported || closed || (acquisition == null && (pending || touching)) ||
      viewportWidth <= 0 || !viewportWidth.isFinite() || reference.width <= 0
    ) {
      // The job is removed only if it is still the registered one for its owner.
      acquisition?.takeIf { acquisitions[it.owner] === it }?.let { acquisitions.remove(it.owner) }
      return complete(JSONObject())
    }
    if (acquisition == null) pending = true
    val stamp = generation
    val started = SystemClock.uptimeMillis()
    var finished = false
    var sample: (Map<String, RectF>, Int) -> Unit = { _, _ -> }
    var attempt = 0
    // For an acquisition, the epoch must be unchanged and the job pinned or the user not touching.
    // Without one, the user must not be touching and generation must still equal stamp.
    fun current() = !closed && !finished &&
      (acquisition == null || acquisition.epoch == epoch) &&
      (acquisition?.pinned == true || !touching && (acquisition != null || generation == stamp))
    // Guarded so that late callbacks cannot complete twice. The job keeps its registration only if
    // a token was produced.
    fun finish(result: JSONObject) {
      if (finished) return
      finished = true
      if (acquisition == null) pending = false
      if (acquisition != null) {
        acquisition.run = null
        acquisition.cancel = null
        acquisition.token = result.optString("token").takeIf { it.isNotEmpty() }
        if (!result.has("token") && acquisitions[acquisition.owner] === acquisition) {
          acquisitions.remove(acquisition.owner)
        }
        finishContact(acquisition)
      }
      complete(result)
    }
    fun fail() = finish(JSONObject())
    acquisition?.cancel = { fail() }
    // Reads the frames once more and captures them. valid is checked first so a stale attempt does
    // nothing.
    fun pixels(ticket: Int, valid: () -> Boolean) {
      if (!valid()) return
      val currentFrames = try {
        frames()
      } catch (_: RuntimeException) {
        fail()
        return
      }
      if (currentFrames.isEmpty()) return fail()
      capture(
        window,
        reference,
        viewportWidth,
        currentFrames,
        valid,
        sourceViews?.invoke(),
        contentRevision,
        {
          acquisition?.pixels = true
          acquisition?.run = null
          acquisition?.let(::finishContact)
        }
      ) { result ->
        if (ticket != attempt) return@capture
        // An unpinned acquisition whose capture failed during a touch restarts sampling from
        // scratch instead of failing.
        if (!result.has("token") && acquisition != null && !acquisition.pinned && touching && !finished) {
          main.postDelayed({ sample(emptyMap(), 0) }, 16)
        } else {
          finish(result)
        }
      }
    }
    // Each call increments attempt, so the previous attempt's valid() becomes false and its
    // pending callback is dropped.
    fun retry() {
      attempt += 1
      val ticket = attempt
      val valid = { current() && ticket == attempt }
      // For acquisitions on a web view, readiness is awaited before every capture; plain captures
      // wait for it once, before sampling starts.
      if (acquisition != null && reference is WebView) {
        NativeUIWebReadiness.prepare(reference, valid) { ready ->
          if (ready) pixels(ticket, valid) else if (valid()) fail()
        }
      } else {
        pixels(ticket, valid)
      }
    }
    // Captures once the frames have stayed unchanged for three consecutive samples.
    sample = sample@{ previous, stable ->
      if (!finished && acquisition?.pinned != true) {
        // During a touch an acquisition keeps polling, but this branch neither checks the timeout
        // nor counts stable samples.
        if (acquisition != null && touching) {
          main.postDelayed({ sample(previous, stable) }, 16)
        } else {
          // The deadline is at least 1,000 ms; with a delay of 300 it is 1,300 ms after started.
          if (!current() || SystemClock.uptimeMillis() - started >= maxOf(1_000, delay + 1_000)) return@sample fail()
          // The rects are copied so that the next comparison is not affected if the caller mutates
          // or reuses them.
          val current = try { frames().mapValues { RectF(it.value) } } catch (_: Exception) {
            return@sample fail()
          }
          if (current.isEmpty() || current.any { it.key.isEmpty() || !it.value.valid() }) return@sample fail()
          // The first sample compares with the empty map and gets 0; three further equal reads
          // give 1, 2 and 3. So retry needs four identical reads about 16 ms apart, plus the
          // requested delay.
          val count = if (current == previous) stable + 1 else 0
          if (
            count >= 3 &&
            SystemClock.uptimeMillis() - (acquisition?.changedAt ?: started) >= delay
          ) {
            retry()
          } else {
            main.postDelayed({ sample(current, count) }, 16)
          }
        }
      }
    }
    // Exposed so that a contact can trigger the capture directly.
    acquisition?.run = ::retry
    if (reference is WebView && acquisition == null) {
      NativeUIWebReadiness.prepare(reference, { current() }) {
        if (it) sample(emptyMap(), 0) else fail()
      }
    } else {
      sample(emptyMap(), 0)
    }
  }

  /**
   * Gets pixels either through PixelCopy of the window, when sourceViews is null, or by drawing
   * each source view into one bitmap. Regions are in window coordinates, and one bitmap spans
   * their union; each region is then cropped, encoded in the background, and delivered on the main
   * thread.
   */
  private fun capture(
    window: Window,
    reference: View,
    viewportWidth: Double,
    frames: Map<String, RectF>,
    current: () -> Boolean,
    sourceViews: Map<String, View>?,
    contentRevision: Long,
    acquired: () -> Unit,
    complete: (JSONObject) -> Unit
  ) {
    val root = window.decorView
    val referenceOrigin = origin(reference)
    // Converts reference pixels back to viewport units; a 360 viewport over 1080 px gives 1/3.
    val ratio = viewportWidth / reference.width
    val rootWidth = root.width
    val rootHeight = root.height
    val referenceWidth = reference.width
    val referenceHeight = reference.height
    // Window copies get a 12px margin, clamped to the window bounds.
    val regions = frames.mapValues { (_, value) ->
      if (sourceViews != null) {
        // Regions from source views get no margin; they are only expanded outward to whole pixels.
        Rect(
          floor(value.left.toDouble() + referenceOrigin[0]).toInt(),
          floor(value.top.toDouble() + referenceOrigin[1]).toInt(),
          ceil(value.right.toDouble() + referenceOrigin[0]).toInt(),
          ceil(value.bottom.toDouble() + referenceOrigin[1]).toInt()
        )
      } else {
        Rect(
          floor(value.left + referenceOrigin[0] - 12.0).toInt().coerceAtLeast(0),
          floor(value.top + referenceOrigin[1] - 12.0).toInt().coerceAtLeast(0),
          ceil(value.right + referenceOrigin[0] + 12.0).toInt().coerceAtMost(rootWidth),
          ceil(value.bottom + referenceOrigin[1] + 12.0).toInt().coerceAtMost(rootHeight)
        )
      }
    }
    val sourceStates = sourceViews?.mapValues { (_, view) -> viewState(view) }
    // Reuse needs the same revision, views, window and view states, an unchanged arrangement, no
    // pending layout, existing files, and the same part sizes. Only the positions of the frames
    // may differ.
    val canReuse = sourceViews != null &&
      viewCache?.let { cached ->
        cached.revision == contentRevision &&
          cached.views == sourceViews &&
          cached.window.get() === window &&
          cached.states == sourceStates &&
          sourceViews.keys == frames.keys &&
          cached.views.keys.toList() == sourceViews.keys.toList() &&
          cached.parts.size == frames.size &&
          sameViewCaptureArrangement(cached.regions, regions) &&
          sourceViews.values.none { it.isLayoutRequested } &&
          cached.parts.all { part ->
            part.file.isFile && frames[part.id]?.let {
              it.width() == part.frame.width() &&
                it.height() == part.frame.height()
            } == true
          }
      } == true
    if (canReuse) {
      val cached = viewCache!!
      acquired()
      // Reused parts keep their bitmap and file but take the new frame; deliver still issues a
      // fresh token.
      val parts = cached.parts.map { it.copy(frame = RectF(frames.getValue(it.id))) }
      deliver(rootWidth, rootHeight, referenceOrigin, referenceWidth, referenceHeight, complete, ratio, frames, parts, reused = true)
      return
    }
    // A region that clamps to nothing, for example one that lies entirely outside the window,
    // rejects the capture.
    if (regions.values.any(Rect::isEmpty)) return complete(JSONObject())
    val bounds = Rect().also { rectangle -> regions.values.forEach(rectangle::union) }
    val maximumPixels = 8_000_000L
    // Both the union box and the summed area are capped at 8,000,000 pixels. Two 2000×2000 regions
    // sum to exactly 8M and pass that check, yet if they are far apart their union can exceed the
    // cap.
    if (bounds.width().toLong() * bounds.height() > maximumPixels) {
      return complete(JSONObject())
    }
    val selectedArea = regions.values.sumOf { it.width().toLong() * it.height() }
    if (selectedArea > maximumPixels) {
      return complete(JSONObject())
    }
    val pixels = try {
      Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888)
    } catch (_: RuntimeException) {
      return complete(JSONObject())
    }
    // Runs on main after encoding. If the capture went stale, the geometry moved, or any part is
    // missing, it deletes the files and bitmaps and answers empty.
    fun finish(parts: List<Part>) {
      if (!current() || rootWidth != root.width || rootHeight != root.height ||
        referenceOrigin != origin(reference) || referenceWidth != reference.width || referenceHeight != reference.height ||
        parts.size != regions.size
      ) {
        parts.forEach {
          it.file.delete()
          if (it.bitmap !== pixels) it.bitmap.recycle()
        }
        pixels.recycle()
        return complete(JSONObject())
      }
      // The full bitmap is recycled unless a part holds that same object as its image.
      if (parts.none { it.bitmap === pixels }) pixels.recycle()
      val previousCache = viewCache
      if (sourceViews != null) {
        viewCache = ViewCache(
          contentRevision,
          sourceViews.toMap(),
          regions.mapValues { Rect(it.value) },
          WeakReference(window),
          sourceStates ?: emptyMap(),
          parts
        )
      }
      // Parts of the replaced cache are freed only when no capture or the new cache still holds
      // their bitmap.
      previousCache?.parts?.forEach(::releasePixelsIfUnused)
      deliver(
        rootWidth,
        rootHeight,
        referenceOrigin,
        referenceWidth,
        referenceHeight,
        complete,
        ratio,
        frames,
        parts
      )
    }
    // Called on main, by PixelCopy or directly after drawing; a failure or a stale capture frees
    // the bitmap and answers empty.
    fun accept(result: Int) {
      if (result != PixelCopy.SUCCESS || !current()) {
        pixels.recycle()
        return complete(JSONObject())
      }
      acquired()
      // This UUID only names the files; deliver creates the token that is returned.
      val token = UUID.randomUUID().toString()
      encoder.execute {
        val parts = mutableListOf<Part>()
        try {
          directory.mkdirs()
          val encoders = regions.entries.mapIndexed { index, entry ->
            Callable {
              val image = Bitmap.createBitmap(
                pixels,
                entry.value.left - bounds.left,
                entry.value.top - bounds.top,
                entry.value.width(),
                entry.value.height()
              )
              val file = File(directory, "$token-$index.png")
              try {
                // A false result from the writer throws, so the catch below removes the file and
                // the cropped bitmap.
                check(file.outputStream().use { NativeUIPng.write(image, it) })
                Part(
                  entry.key,
                  RectF(
                    entry.value.left.toFloat() - referenceOrigin[0],
                    entry.value.top.toFloat() - referenceOrigin[1],
                    entry.value.right.toFloat() - referenceOrigin[0],
                    entry.value.bottom.toFloat() - referenceOrigin[1]
                  ),
                  image,
                  file
                )
              } catch (error: Exception) {
                if (image !== pixels) image.recycle()
                file.delete()
                throw error
              }
            }
          }
          // Several small regions are encoded in parallel.
          if (
            encoders.size > 1 && regions.values.all { region ->
              region.width().toLong() * region.height() <= 500_000
            }
          ) {
            // These workers belong to the companion object, so every instance shares the same two
            // threads.
            val jobs = encoders.map { pngWorkers.submit(it) }
            var interrupted = false
            // An interrupt retries the same get and is re-raised afterwards. Any other failure
            // leaves parts short, so the check below throws and triggers cleanup.
            jobs.forEach { job ->
              while (true) {
                try {
                  parts += job.get()
                  break
                } catch (_: InterruptedException) {
                  interrupted = true
                } catch (_: Exception) {
                  break
                }
              }
            }
            if (interrupted) Thread.currentThread().interrupt()
            check(parts.size == encoders.size)
          } else {
            encoders.forEach { parts += it.call() }
          }
        } catch (_: Exception) {
          parts.forEach {
            it.file.delete()
            if (it.bitmap !== pixels) it.bitmap.recycle()
          }
          parts.clear()
        }
        main.post { finish(parts) }
      }
    }
    if (sourceViews == null) {
      try {
        // The callback is delivered on main. If the request itself throws, execution falls through
        // to recycle the bitmap and answer empty.
        PixelCopy.request(window, bounds, pixels, ::accept, main)
        return
      } catch (_: RuntimeException) {
      }
    } else {
      try {
        check(sourceViews.keys == regions.keys)
        val canvas = Canvas(pixels)
        sourceViews.forEach { (identifier, view) ->
          val region = regions.getValue(identifier)
          val saveCount = canvas.save()
          canvas.translate(
            (region.left - bounds.left).toFloat(),
            (region.top - bounds.top).toFloat()
          )
          // Each view is clipped to its own size within its region so that drawing does not spill
          // into neighbouring regions.
          canvas.clipRect(0, 0, view.width, view.height)
          view.draw(canvas)
          canvas.restoreToCount(saveCount)
        }
        accept(PixelCopy.SUCCESS)
        return
      } catch (_: RuntimeException) {
      }
    }
    pixels.recycle()
    complete(JSONObject())
  }

  /**
   * Registers the capture under a new token and reports each part in viewport units. anchorBounds
   * places the element inside its image: with anchor left 30, part left 18 and ratio 1/3, x is (30
   * − 18) / 3 = 4.
   */
  private fun deliver(
    rootWidth: Int,
    rootHeight: Int,
    referenceOrigin: List<Int>,
    referenceWidth: Int,
    referenceHeight: Int,
    complete: (JSONObject) -> Unit,
    ratio: Double,
    frames: Map<String, RectF>,
    parts: List<Part>,
    reused: Boolean = false
  ) {
    val id = UUID.randomUUID().toString()
    captures[id] = Capture(rootWidth, rootHeight, referenceOrigin, referenceWidth, referenceHeight, parts)
    complete(
      JSONObject()
        .put("token", id)
        .put("reused", reused)
        .put(
          "parts",
          JSONArray(
            parts.map { part ->
              val anchor = frames.getValue(part.id)
              JSONObject()
                .put("ids", JSONArray(listOf(part.id)))
                .put("url", Uri.fromFile(part.file).toString())
                .put("anchorBounds", JSONObject()
                  .put("x", (anchor.left - part.frame.left) * ratio)
                  .put("y", (anchor.top - part.frame.top) * ratio)
                  .put("width", anchor.width() * ratio)
                  .put("height", anchor.height() * ratio))
                .put("x", part.frame.left * ratio)
                .put("y", part.frame.top * ratio)
                .put("width", part.frame.width() * ratio)
                .put("height", part.frame.height() * ratio)
            }
          )
        )
    )
  }
  /**
   * Returns the capture only while the window size and the reference's origin and size equal the
   * values recorded at capture.
   */
  private fun valid(token: String, window: Window, reference: View): Capture? =
    captures[token]?.takeIf {
      window.decorView.width == it.rootWidth &&
        window.decorView.height == it.rootHeight &&
        origin(reference) == it.origin &&
        reference.width == it.referenceWidth &&
        reference.height == it.referenceHeight
    }

  /**
   * Shows the overlay as an entry copy and then hides the views. Any earlier expiry mark for the
   * token is cleared first; a transient cover leaves coveringToken unchanged.
   */
  fun cover(
    token: String,
    window: Window,
    reference: View,
    views: List<View>,
    isTransient: Boolean = false,
    clips: Map<String, RectF>? = null,
    frames: Map<String, RectF>? = null
  ): Boolean {
    onMain()
    expiredEntries.remove(token)
    if (!restore(token, window, reference, frames, entry = true, clips = clips)) return false
    if (!isTransient) coveringToken = token
    hide(token, views)
    return true
  }

  /**
   * Recycles the token's bitmaps but keeps its files and capture entry; this is refused while an
   * overlay copy exists.
   */
  internal fun discardViewBitmaps(token: String) {
    onMain()
    check(copy == null) { "Composited handoff pixels are still in use" }
    captures[token]?.parts?.forEach { part ->
      if (!part.bitmap.isRecycled) part.bitmap.recycle()
    }
  }

  /**
   * Hides the views for a valid token without adding an overlay.
   */
  fun coverView(token: String, window: Window, reference: View, views: List<View>): Boolean {
    onMain()
    if (valid(token, window, reference) == null) return false
    hide(token, views)
    return true
  }

  /**
   * Earlier hidden views are restored first so that only one token's views are hidden, and the
   * visibility each view had is stored for restoreViews.
   */
  private fun hide(token: String, views: List<View>) {
    onMain(); restoreViews(); generation += 1
    val original = views.map { it to it.visibility }
    original.forEach { it.first.visibility = View.INVISIBLE }
    hidden = token to original
  }

  fun restoreViews() {
    onMain(); hidden?.second?.forEach { it.first.visibility = it.second }; hidden = null
  }

  fun identifiers(token: String): Set<String> =
    captures[token]?.parts?.map(Part::id)?.toSet().orEmpty()

  /**
   * Overlays the token's bitmaps on the decor view. Optional frames may move parts, but their
   * sizes must match within 0.1 px. Any previous copy is removed, and the new one removes itself
   * after 500 ms unless it is retired or replaced first.
   */
  fun restore(
    token: String,
    window: Window,
    reference: View,
    frames: Map<String, RectF>? = null,
    entry: Boolean = false,
    clips: Map<String, RectF>? = null
  ): Boolean {
    onMain()
    val capture = valid(token, window, reference) ?: return false
    if (frames != null) {
      val framesMatch = capture.parts.all { part ->
        val frame = frames[part.id] ?: return@all false
        frame.valid() &&
          abs(frame.width() - part.frame.width()) <= 0.1f &&
          abs(frame.height() - part.frame.height()) <= 0.1f
      }
      if (!framesMatch) return false
    }
    clearCopy()
    val root = window.decorView as? ViewGroup ?: return false
    val rootOrigin = origin(root)
    val referenceOrigin = origin(reference)
    // The part frame is in reference coordinates. It is moved to the new frame's position if one
    // is given, then shifted into decor-root coordinates.
    val views = capture.parts.map { part ->
      val destination = RectF(part.frame).apply {
        frames?.get(part.id)?.let { next ->
          offset(next.left - part.frame.left, next.top - part.frame.top)
        }
        offset(
          (referenceOrigin[0] - rootOrigin[0]).toFloat(),
          (referenceOrigin[1] - rootOrigin[1]).toFloat()
        )
      }
      ImageView(reference.context).apply {
        setImageBitmap(part.bitmap)
        scaleType = ImageView.ScaleType.FIT_XY
        isClickable = false
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        // Views added to an overlay are not laid out by their parent, so bounds are set here,
        // rounded outward.
        layout(
          floor(destination.left.toDouble()).toInt(),
          floor(destination.top.toDouble()).toInt(),
          ceil(destination.right.toDouble()).toInt(),
          ceil(destination.bottom.toDouble()).toInt()
        )
        // The clip is given in reference coordinates and applied relative to this copy.
        clips?.get(part.id)?.let { clip ->
          val clipInRoot = RectF(clip).apply {
            offset(
              (referenceOrigin[0] - rootOrigin[0]).toFloat(),
              (referenceOrigin[1] - rootOrigin[1]).toFloat()
            )
          }
          // The clip is rounded inward and limited to the image's own bounds.
          clipBounds = Rect(
            ceil(clipInRoot.left.toDouble() - destination.left).toInt().coerceAtLeast(0),
            ceil(clipInRoot.top.toDouble() - destination.top).toInt().coerceAtLeast(0),
            floor(clipInRoot.right.toDouble() - destination.left).toInt().coerceAtMost(width),
            floor(clipInRoot.bottom.toDouble() - destination.top).toInt().coerceAtMost(height)
          )
        }
        root.overlay.add(this)
      }
    }
    val next = Copy(token, entry, root, views)
    copy = next
    // If the copy is still showing, an entry copy marks its token expired and unhides the views;
    // the copy is then removed.
    main.postDelayed({
      if (copy === next) {
        if (next.entry) {
          expiredEntries.add(token)
          restoreViews()
        }
        clearCopy()
      }
    }, 500)
    return true
  }

  fun retireCopyAfterWebDraw(token: String, webView: WebView, complete: (Boolean) -> Unit) {
    retireCopyAfterWebDraw(token, webView, entry = true, complete)
  }

  /**
   * Waits for web readiness and then the web view's next draw before removing the matching copy.
   * It reports true when there is nothing to retire or the draw happened; it reports false when
   * the token expired or when the 250 ms wait ends with the copy still showing.
   */
  internal fun retireCopyAfterWebDraw(
    token: String,
    webView: WebView,
    entry: Boolean,
    complete: (Boolean) -> Unit
  ) {
    onMain()
    if (entry && token in expiredEntries) return complete(false)
    val current = copy
    if (current?.token != token || current.entry != entry) return complete(true)
    NativeUIWebReadiness.prepare(webView, { !closed && copy === current }) { ready ->
      if (!ready) return@prepare complete(!(entry && token in expiredEntries) && copy !== current)
      val observer = webView.viewTreeObserver
      var finished = false
      lateinit var listener: ViewTreeObserver.OnDrawListener
      fun finish(valid: Boolean) {
        if (finished) return
        finished = true
        if (observer.isAlive) observer.removeOnDrawListener(listener)
        if (valid && copy === current) retireCopy(token, entry)
        complete(
          when {
            entry && token in expiredEntries -> false
            !valid && copy === current -> false
            else -> true
          }
        )
      }
      // Retirement is posted so that it happens after the current draw pass.
      listener = ViewTreeObserver.OnDrawListener { webView.post { finish(true) } }
      observer.addOnDrawListener(listener)
      webView.invalidate()
      webView.postDelayed({ finish(false) }, 250)
    }
  }

  /**
   * Removes the copy only when both the token and the entry kind match.
   */
  fun retireCopy(token: String, entry: Boolean = true) {
    onMain(); copy?.takeIf { it.token == token && it.entry == entry }?.let { clearCopy() }
  }

  /**
   * Detaches every overlay view of the current copy.
   */
  private fun clearCopy() {
    val current = copy ?: return
    current.views.forEach { current.root.overlay.remove(it) }
    copy = null
  }

  /**
   * Removes the overlay and unhides views; incrementing generation also makes a running capture
   * without an acquisition stale.
   */
  fun dismiss() {
    onMain(); generation += 1; clearCopy(); restoreViews(); coveringToken = null
  }

  fun finishCovering() { onMain(); coveringToken = null }

  /**
   * Deletes the file and recycles the bitmap only when neither the cache nor any registered
   * capture still uses the same bitmap.
   */
  private fun releasePixelsIfUnused(part: Part) {
    val usedByCache = viewCache?.parts?.any {
      it.bitmap === part.bitmap
    } == true
    if (
      !usedByCache &&
        captures.values.none { capture ->
          capture.parts.any { it.bitmap === part.bitmap }
        }
    ) {
      part.file.delete()
      if (!part.bitmap.isRecycled) part.bitmap.recycle()
    }
  }

  /**
   * Undoes everything tied to the token: hidden views, covering state, overlay, acquisitions that
   * produced it, and the capture. Files are deleted only if nothing else shares them.
   */
  fun release(token: String) {
    expiredEntries.remove(token)
    onMain()
    if (hidden?.first == token) restoreViews()
    if (coveringToken == token) coveringToken = null
    if (copy?.token == token) clearCopy()
    acquisitions.values.toList().filter { it.token == token }.forEach {
      invalidateAcquisitions(it.owner, retainPending = false)
    }
    captures.remove(token)?.parts?.forEach(::releasePixelsIfUnused)
  }

  /**
   * Cancels all acquisitions, clears the cache before releasing every token so that the cache no
   * longer protects shared bitmaps, and then frees the old cache's parts.
   */
  fun reset() {
    onMain(); epoch += 1; acquisitions.values.toList().forEach { it.cancel?.invoke() }; acquisitions.clear(); generation += 1; touching = false
    val previousCache = viewCache; viewCache = null
    restoreViews()
    captures.keys.toList().forEach(::release)
    previousCache?.parts?.forEach(::releasePixelsIfUnused)
  }

  /**
   * closed makes every running capture stale and every later prepare a no-op.
   */
  override fun close() {
    onMain(); closed = true; stopObserver?.invoke(); stopObserver = null; reset(); encoder.shutdown()
  }

  /**
   * One pool for all instances; close shuts down only the per-instance encoder.
   */
  private companion object {
    private val pngWorkers: ExecutorService =
      Executors.newFixedThreadPool(2)
  }
}
