package io.github.miretia.engine

import android.graphics.Bitmap
import java.io.OutputStream

internal object NativeUIPng {
  /** Writes [bitmap] to [out] as PNG; false when it could not. */
  fun write(bitmap: Bitmap, out: OutputStream): Boolean =
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
}
