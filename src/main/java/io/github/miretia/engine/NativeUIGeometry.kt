package io.github.miretia.engine

import android.graphics.Rect
import android.graphics.RectF

/** All four edges finite, width and height above zero. */
internal fun RectF.valid(): Boolean =
  left.isFinite() && top.isFinite() && right.isFinite() && bottom.isFinite() &&
    width() > 0f && height() > 0f

/**
 * True when both maps hold the same ids and every region keeps its cached size, moved by one
 * offset common to all of them.
 */
internal fun sameViewCaptureArrangement(cached: Map<String, Rect>, regions: Map<String, Rect>): Boolean {
  if (cached.keys != regions.keys) return false
  val first = cached.keys.firstOrNull() ?: return true
  val dx = regions.getValue(first).left - cached.getValue(first).left
  val dy = regions.getValue(first).top - cached.getValue(first).top
  return cached.all { (id, old) ->
    val region = regions.getValue(id)
    region.width() == old.width() && region.height() == old.height() &&
      region.left - old.left == dx && region.top - old.top == dy
  }
}
