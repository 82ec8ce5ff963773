/*
 * Blurs a bitmap; maxBlurRadius bounds the radius callers pass.
 */
package io.vallavo.engine.blur

import android.graphics.Bitmap

interface Blurer {
    val maxBlurRadius: Float
    fun blur(source: Bitmap, radius: Float): Bitmap
}
