package io.github.miretia.engine

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.ViewTreeObserver
import android.webkit.WebView

/** Waits until a WebView can be captured, or until it drew. Each call completes once. */
internal object NativeUIWebReadiness {
  private val main = Handler(Looper.getMainLooper())

  /**
   * Completes with true once the WebView is attached, shown and laid out with a non-zero size,
   * re-checked every frame for at most 1,000 ms; with false as soon as [valid] is false or time is up.
   */
  fun prepare(webView: WebView, valid: () -> Boolean, complete: (Boolean) -> Unit) {
    val started = SystemClock.uptimeMillis()
    fun check() {
      when {
        !valid() -> complete(false)
        webView.isAttachedToWindow && webView.isShown && webView.isLaidOut &&
          webView.width > 0 && webView.height > 0 -> complete(true)
        SystemClock.uptimeMillis() - started >= 1_000 -> complete(false)
        else -> main.postDelayed(::check, 16)
      }
    }
    check()
  }

  /** Completes with [valid] after the WebView's next draw, or with false after 250 ms without one. */
  fun awaitDraw(webView: WebView, valid: () -> Boolean, complete: (Boolean) -> Unit) {
    val observer = webView.viewTreeObserver
    var finished = false
    lateinit var listener: ViewTreeObserver.OnDrawListener
    fun finish(drawn: Boolean) {
      if (finished) return
      finished = true
      if (observer.isAlive) observer.removeOnDrawListener(listener)
      complete(drawn && valid())
    }
    // A listener cannot be removed while the draw dispatches, so the draw is reported after it.
    listener = ViewTreeObserver.OnDrawListener { main.post { finish(true) } }
    observer.addOnDrawListener(listener)
    webView.invalidate()
    main.postDelayed({ finish(false) }, 250)
  }
}
