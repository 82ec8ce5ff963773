/*
 * Renders a view at its current width and height into a fresh ARGB_8888 bitmap owned by the
 * caller. A view with zero width or height yields null.
 */
package io.vallavo.engine.util

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View

/**
 * Draws a laid-out view into a new bitmap of its size; null before layout.
 */
object ViewBitmapCapturer {
    fun capture(view: View): Bitmap? {
        if (view.width <= 0 || view.height <= 0) return null
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap
    }
}
