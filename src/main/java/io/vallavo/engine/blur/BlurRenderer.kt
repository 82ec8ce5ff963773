/*
 * Draws content into a padded offscreen bitmap, blurs it, and draws the result back over the
 * content's area plus the radius on each side. render must run first, because draw does nothing
 * until a bitmap exists. render may shrink the bitmap by a power-of-two scale, and draw stretches
 * it back to full size.
 */
package io.vallavo.engine.blur

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import app.layout.Size2
import kotlin.math.ceil

class BlurRenderer(private val blurer: Blurer) {

    private var blurredBitmap: Bitmap? = null

    private val size = Size2()
    private var blurRadius = 0f

    private val bounds = RectF()
    private val paint = Paint().apply {
        isAntiAlias = true
        isDither = true
        isFilterBitmap = true
    }

    // Halves the scale until the radius fits the blurer and the area stays bounded.
    private fun computeScale(): Float {
        var scale = 1f
        while (blurRadius * scale > blurer.maxBlurRadius) {
            scale *= 0.5f
        }
        // This compares width times height times scale, not scale squared, against 256 * 1024. For
        // 1024 by 512 the product is 524288, so one halving to 0.5 ends the loop.
        while (size.width * size.height * scale > 256 * 1024) {
            scale *= 0.5f
        }
        return scale
    }

    fun draw(canvas: Canvas) {
        val bitmap = blurredBitmap ?: return
        bounds.set(-blurRadius, -blurRadius, size.width + blurRadius, size.height + blurRadius)
        canvas.drawBitmap(bitmap, null, bounds, paint)
    }

    fun render(width: Float, height: Float, radius: Float, sourceRenderFunc: (Canvas) -> Unit) {

        size.setSize(width, height)
        blurRadius = radius

        val scale = computeScale()

        // Example: 100 by 50 with radius 10 at scale 1 gives a 120 by 70 bitmap, and
        // translate(radius, radius) places the content's origin inside that padding.
        val bitmapWidth = ceil(scale * (width + radius + radius)).toInt()
        val bitmapHeight = ceil(scale * (height + radius + radius)).toInt()
        val sourceBitmap =
                Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888)

        val bitmapCanvas = Canvas(sourceBitmap).apply {
            scale(scale, scale)
            translate(radius, radius)
        }

        sourceRenderFunc(bitmapCanvas)

        // The radius is converted to bitmap pixels. A radius of 0 skips the blurer and keeps the
        // unblurred source.
        blurredBitmap = if (radius > 0) blurer.blur(sourceBitmap, scale * radius) else sourceBitmap
    }
}
