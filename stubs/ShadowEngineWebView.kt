// Stand-in for the engine side of android.webkit.WebView under Robolectric, whose WebView has no
// engine: keeps its layout frame, measures and lays out the views hosted inside it as
// AbsoluteLayout does, takes every touch as a page does, and records every evaluateJavascript with
// its callback for the page side.
package io.github.miretia.engine.stubs

import android.view.MotionEvent
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.AbsoluteLayout
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

@Implements(WebView::class)
class ShadowEngineWebView : ShadowWebView() {
  class Evaluation(val script: String, val callback: ValueCallback<String>?)

  @RealObject private lateinit var webView: WebView

  /** Scripts evaluated and not yet taken by the page side. */
  val evaluations = mutableListOf<Evaluation>()

  @Implementation
  override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
    super.evaluateJavascript(script, callback)
    evaluations.add(Evaluation(script, callback))
  }

  @Implementation
  protected fun setFrame(left: Int, top: Int, right: Int, bottom: Int): Boolean =
    webView.PrivateAccess().super_setFrame(left, top, right, bottom)

  @Implementation(methodName = "onTouchEvent")
  protected fun takeTouch(event: MotionEvent): Boolean = true

  @Implementation
  protected fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    reflector(AbsoluteLayoutReflector::class.java, webView).onMeasure(widthMeasureSpec, heightMeasureSpec)
  }

  @Implementation
  override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
    reflector(AbsoluteLayoutReflector::class.java, webView).onLayout(changed, left, top, right, bottom)
  }

  @ForType(AbsoluteLayout::class)
  private interface AbsoluteLayoutReflector {
    @Direct fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int)
    @Direct fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int)
  }
}
