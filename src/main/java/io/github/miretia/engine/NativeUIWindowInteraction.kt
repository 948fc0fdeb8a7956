/*
 * Wraps a window's Window.Callback to track whether a touch gesture is in progress, to report a
 * drag once it passes touch slop, and to let contact handlers hold a gesture until they all agree.
 * observe installs one wrapper per window and registers a listener with optional drag and contact
 * handlers; the function it returns removes them and restores the previous callback once no
 * listeners remain. When contact handlers exist, a down event and everything after it are queued
 * in an InputReplay. Once every handler accepts, the queue is replayed through dispatchTouchEvent
 * with timestamps shifted by the waiting time. A refusal or the one-second timeout drops the held
 * input and sends a cancel; nativeTouch and beforeNativeScroll let native views claim a gesture or
 * forward their own drags.
 */
package io.github.miretia.engine

import android.os.Build
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.Window
import android.webkit.WebView
import java.lang.ref.WeakReference
import java.util.ArrayDeque
import java.util.WeakHashMap

/**
 * Every callback not overridden here goes straight to previous; root is the decor view, used for
 * posting timers and looking up the display.
 */
internal class NativeUIWindowInteraction private constructor(
    private val previous: Window.Callback,
    private val touchSlop: Int,
    private val root: View,
) : Window.Callback by previous {
    /**
     * Offsets are in raw screen coordinates from the down point; nativeWebView stays null for
     * drags reported by this class itself.
     */
    data class Drag(
        val downX: Float,
        val downY: Float,
        val dx: Float,
        val dy: Float,
        val nativeWebView: WebView? = null,
    )

    private val listeners = linkedSetOf<(Boolean) -> Unit>()
    /**
     * Contact and drag handlers are keyed by the listener they were registered with, so the
     * unregister function can remove all three together.
     */
    private val contacts = linkedMapOf<(Boolean) -> Unit, (MotionEvent, (Boolean) -> Unit) -> Boolean>()
    private val dragListeners = linkedMapOf<(Boolean) -> Unit, (Drag) -> Unit>()
    /**
     * Non-null while a gesture is being held or replayed.
     */
    private var pendingInput: InputReplay? = null
    /**
     * True while a replayed event re-enters dispatchTouchEvent, so it skips queueing and contact
     * resolution.
     */
    private var replaying = false
    private var active = false
    /**
     * While this view is alive, drags past slop are not reported to dragListeners.
     */
    private var nativeOwner: WeakReference<View>? = null
    private var downX = 0f
    private var downY = 0f
    /**
     * At most one drag per gesture; a second pointer also sets it, so multitouch gestures never
     * report a drag.
     */
    private var dragReported = false

    // Touch events held back while contact handlers decide, replayed later with a time shift.
    private class InputReplay(event: MotionEvent) {
        /**
         * The queue owns copies from MotionEvent.obtain; each is recycled after replay or on
         * cancel.
         */
        val events: ArrayDeque<MotionEvent> = ArrayDeque<MotionEvent>().apply {
            add(MotionEvent.obtain(event))
        }
        /**
         * Whether handlers have answered for the down at the head of the queue; cleared after a
         * terminal event so the next queued down is asked again.
         */
        var contactResolved = false
        /**
         * Example: down at 1000, all accepted at 1250 gives 250, so a move at 1010 replays at 1260
         * and the original spacing is kept.
         */
        var shiftMillis = 0L
        var task: Runnable? = null
        var timeout: Runnable? = null
        /**
         * Copy of the last non-terminal replayed event, kept so a cancel can reach whoever
         * received the gesture.
         */
        var delivered: MotionEvent? = null
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // While a gesture is held, each new real event is queued and reported as consumed.
        pendingInput?.takeIf { !replaying }?.let { input ->
            input.events.add(MotionEvent.obtain(event))
            replay(input)
            return true
        }
        val resolved = resolveContact(event)
        if (resolved != null) return resolved
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            downX = event.rawX
            downY = event.rawY
            dragReported = false
            // Active turns on before dispatch; the finally block turns it off again if the down
            // was not handled.
            changed(true)
        }
        if (event.actionMasked == MotionEvent.ACTION_POINTER_DOWN) dragReported = true
        // Distance is compared squared: with slop 8 the limit is 64, and dx 6, dy 6 gives 72, so
        // the drag is reported.
        if (active && !dragReported && event.actionMasked == MotionEvent.ACTION_MOVE && event.pointerCount == 1) {
            val dx = event.rawX - downX
            val dy = event.rawY - downY
            if (dx * dx + dy * dy > touchSlop * touchSlop) {
                dragReported = true
                if (nativeOwner?.get() == null)
                    // Iterates a copy so a listener may unregister during the call.
                    for (listener in dragListeners.values.toList())
                        listener(Drag(downX, downY, dx, dy))
            }
        }
        var handled = false
        return try {
            handled = previous.dispatchTouchEvent(event)
            handled
        } finally {
            // In finally so the active state clears even if the previous callback throws.
            if (
                event.actionMasked == MotionEvent.ACTION_UP ||
                event.actionMasked == MotionEvent.ACTION_CANCEL ||
                (event.actionMasked == MotionEvent.ACTION_DOWN && !handled)
            ) changed(false)
        }
    }

    /**
     * Returns true when the down is being held, null when normal dispatch should go on.
     */
    private fun resolveContact(event: MotionEvent): Boolean? {
        if (replaying || contacts.isEmpty() || event.actionMasked != MotionEvent.ACTION_DOWN) return null
        val input = InputReplay(event)
        pendingInput = input
        if (resolveContact(input)) return true
        pendingInput = null
        // No handler claimed the down, so the queued copy is discarded and the event dispatches
        // normally.
        input.events.removeFirst().recycle()
        return null
    }

    // Asks every contact handler about the down event; input stays held until all have answered or the timeout fires.
    private fun resolveContact(input: InputReplay): Boolean {
        val event = input.events.first()
        // Starts at 1 so answers arriving during the loop cannot reach zero before every handler
        // is asked; the final completed(true) releases this count.
        var remaining = 1
        var accepted = true
        var owned = false
        lateinit var completed: (Boolean) -> Unit
        val timeout = Runnable { cancelInput(input) }
        input.timeout = timeout
        // If any handler never answers within one second, the held input is cancelled.
        root.postDelayed(timeout, 1_000L)
        completed = { ok ->
            if (pendingInput == input) {
                accepted = accepted && ok
                if (--remaining == 0) {
                    root.removeCallbacks(timeout)
                    input.timeout = null
                    if (accepted) {
                        input.contactResolved = true
                        // maxOf keeps the shift from shrinking when a later down in the same queue
                        // resolves.
                        input.shiftMillis = maxOf(
                            input.shiftMillis,
                            SystemClock.uptimeMillis() - event.eventTime,
                        )
                        replay(input)
                    } else cancelInput(input)
                }
            }
        }
        for (contact in contacts.values.toList()) {
            remaining += 1
            // A handler returning true must call completed later; one returning false counts as an
            // immediate accept.
            if (contact(event, completed)) owned = true else completed(true)
        }
        if (!owned) {
            root.removeCallbacks(timeout)
            input.timeout = null
            input.contactResolved = true
            return false
        }
        completed(true)
        return true
    }

    private fun replay(input: InputReplay) {
        // Proceeds only for the current input, when no handler decision is pending and no replay
        // task is scheduled.
        if (pendingInput != input || input.timeout != null || input.task != null) return
        val next = input.events.peekFirst() ?: return
        // A later down in the queue goes to the contact handlers again; replay resumes from their
        // completion.
        if (next.actionMasked == MotionEvent.ACTION_DOWN && !input.contactResolved && resolveContact(input)) return
        val task = Runnable {
            input.task = null
            if (pendingInput != input) return@Runnable
            val original = input.events.removeFirst()
            val event = shifted(original, input.shiftMillis)
            val terminal = event.actionMasked == MotionEvent.ACTION_UP ||
                event.actionMasked == MotionEvent.ACTION_CANCEL
            input.delivered?.recycle()
            input.delivered = if (terminal) null else MotionEvent.obtain(event)
            if (terminal) input.contactResolved = false
            replaying = true
            try {
                // Re-enters dispatchTouchEvent with replaying set, so the event passes through
                // drag tracking and the previous callback.
                dispatchTouchEvent(event)
            } finally {
                replaying = false
                original.recycle()
                event.recycle()
            }
            // Keeps draining while events remain; after a terminal event with an empty queue,
            // holding stops so later events dispatch directly.
            if (pendingInput == input && (!terminal || input.events.isNotEmpty())) replay(input)
            else if (pendingInput == input) pendingInput = null
        }
        // Keeps the original spacing: an event due now or overdue runs at once, a later one is
        // posted.
        val delay = next.eventTime + input.shiftMillis - SystemClock.uptimeMillis()
        if (delay <= 0) task.run() else {
            input.task = task
            root.postDelayed(task, delay)
        }
    }

    /**
     * The default cancels whatever is pending; an explicit input is cancelled only if still
     * current, so a stale timeout does nothing.
     */
    private fun cancelInput(input: InputReplay? = pendingInput) {
        if (input == null || pendingInput != input) return
        pendingInput = null
        input.task?.let(root::removeCallbacks)
        input.timeout?.let(root::removeCallbacks)
        for (event in input.events) event.recycle()
        input.events.clear()
        // If part of the gesture was already replayed, its last copy is turned into ACTION_CANCEL
        // so receivers end the gesture.
        input.delivered?.let { event ->
            event.action = MotionEvent.ACTION_CANCEL
            replaying = true
            try {
                dispatchTouchEvent(event)
            } finally {
                replaying = false
                event.recycle()
            }
        }
        input.delivered = null
        changed(false)
    }

    // Copies the event, including its history, with all timestamps moved forward by the given shift.
    private fun shifted(event: MotionEvent, shiftMillis: Long): MotionEvent {
        val properties = Array(event.pointerCount) { index ->
            MotionEvent.PointerProperties().also { event.getPointerProperties(index, it) }
        }
        val coordinates = Array(event.pointerCount) { MotionEvent.PointerCoords() }
        // Coordinates are built in raw screen space and offsetLocation later moves the copy back
        // by this offset, so its local x and y match the source.
        val rawOffsetX = event.rawX - event.x
        val rawOffsetY = event.rawY - event.y
        fun loadCoordinates(index: Int) {
            for (pointer in coordinates.indices) {
                if (index < event.historySize)
                    event.getHistoricalPointerCoords(pointer, index, coordinates[pointer])
                else event.getPointerCoords(pointer, coordinates[pointer])
                coordinates[pointer].x += rawOffsetX
                coordinates[pointer].y += rawOffsetY
            }
        }
        // Indexes below historySize are history samples; index historySize is the event's own
        // current sample.
        fun time(index: Int): Long =
            shiftMillis + if (index < event.historySize) event.getHistoricalEventTime(index) else event.eventTime
        // Sample 0 seeds obtain; the loop below appends the rest with addBatch, ending with the
        // current sample.
        loadCoordinates(0)
        // The API 34 overload also takes the display id and classification.
        val result = if (Build.VERSION.SDK_INT >= 34) MotionEvent.obtain(
            event.downTime + shiftMillis,
            time(0),
            event.action,
            event.pointerCount,
            properties,
            coordinates,
            event.metaState,
            event.buttonState,
            event.xPrecision,
            event.yPrecision,
            event.deviceId,
            event.edgeFlags,
            event.source,
            root.display?.displayId ?: 0,
            event.flags,
            event.classification,
        ) else MotionEvent.obtain(
            event.downTime + shiftMillis,
            time(0),
            event.action,
            event.pointerCount,
            properties,
            coordinates,
            event.metaState,
            event.buttonState,
            event.xPrecision,
            event.yPrecision,
            event.deviceId,
            event.edgeFlags,
            event.source,
            event.flags,
        )
        for (index in 1..event.historySize) {
            loadCoordinates(index)
            result.addBatch(time(index), coordinates, event.metaState)
        }
        result.offsetLocation(-rawOffsetX, -rawOffsetY)
        return result
    }

    private fun changed(value: Boolean) {
        // Listeners are notified only on real transitions; going inactive also drops the native
        // owner.
        if (active == value) return
        active = value
        if (!value) nativeOwner = null
        for (listener in listeners.toList()) listener(value)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        // Losing focus ends held input and the active state, so listeners never think a gesture
        // continues.
        if (!hasFocus) {
            cancelInput()
            changed(false)
            nativeOwner = null
        }
        previous.onWindowFocusChanged(hasFocus)
    }

    companion object {
        /**
         * Weak keys and weak values, so the map keeps neither a window nor its wrapper alive.
         */
        private val observers = WeakHashMap<Window, WeakReference<NativeUIWindowInteraction>>()

        /**
         * A view maps to its window by sharing the decor view's window token; returns null if no
         * observed window matches.
         */
        private fun observer(view: View): NativeUIWindowInteraction? =
            observers.entries.firstOrNull { it.key.decorView.windowToken == view.windowToken }?.value?.get()

        fun nativeTouch(view: View, active: Boolean) {
            val observer = observer(view) ?: return
            // Releasing clears ownership only if this same view holds it.
            if (active) observer.nativeOwner = WeakReference(view)
            else if (observer.nativeOwner?.get() === view) observer.nativeOwner = null
        }

        fun beforeNativeScroll(view: View, drag: Drag) {
            val observer = observer(view) ?: return
            for (listener in observer.dragListeners.values.toList()) listener(drag)
        }

        fun observe(
            window: Window,
            drag: ((Drag) -> Unit)? = null,
            contact: ((MotionEvent, (Boolean) -> Unit) -> Boolean)? = null,
            listener: (Boolean) -> Unit,
        ): () -> Unit {
            // All state here is unsynchronized, so registration must happen on the main thread.
            check(Looper.myLooper() == Looper.getMainLooper())
            val observer = observers[window]?.get() ?: run {
                // The wrapper chains to whatever callback the window already had.
                val previous = requireNotNull(window.callback)
                val slop = ViewConfiguration.get(window.context).scaledTouchSlop
                NativeUIWindowInteraction(previous, slop, window.decorView).also {
                    observers[window] = WeakReference(it)
                    window.callback = it
                }
            }
            observer.listeners.add(listener)
            drag?.let { observer.dragListeners[listener] = it }
            contact?.let { observer.contacts[listener] = it }
            // A new listener is told the current state right away.
            listener(observer.active)
            return {
                observer.listeners.remove(listener)
                observer.dragListeners.remove(listener)
                observer.contacts.remove(listener)
                if (observer.listeners.isEmpty()) {
                    observer.cancelInput()
                    // The previous callback is restored only if nothing has wrapped this one
                    // since.
                    if (window.callback === observer) window.callback = observer.previous
                    if (observers[window]?.get() === observer) observers.remove(window)
                }
            }
        }
    }
}
