// Stand-in for the display under Robolectric, whose default graphics mode never draws: one call
// draws a frame, dispatching the window's OnDrawListeners (shared by its decor view and WebView).
package io.github.miretia.engine.stubs

import android.view.Window

object Display {
  fun drawFrame(window: Window) {
    window.decorView.viewTreeObserver.dispatchOnDraw()
  }
}
