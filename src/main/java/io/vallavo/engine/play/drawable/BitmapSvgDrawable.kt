/*
 * Rasterizes an SVG into bitmaps through the disk cache, drawing a 64x64 placeholder until a
 * full-size bitmap exists. Its pixel size starts from the layer's scaled size, stays within
 * 64..maxSize and only grows. updateForLayer keeps the larger value; draw doubles the size when
 * the target rect outgrows it, decodes again on an IO coroutine and then calls notifyObservers.
 * release drops only the full-size bitmap, never the placeholder.
 */
package io.vallavo.engine.play.drawable

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import app.layer.Layer
import kotlin.math.roundToInt
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class BitmapSvgDrawable(
    resourceId: String,

    private val svgString: String,
    private val imageDiskCache: PPImageDiskCache,
    private val maxSize: Int,
    layer: Layer,
    f: Float
) : ResourceDrawable(resourceId) {
    private var sampledBitmap: Bitmap? = null
    private var placeholder: Bitmap?
    private var width = 0
    private var height = 0

    override val aspectRatio: Float
        get() = 1f

    /**
     * 4 bytes per pixel, counted only when a side exceeds 64; 200x64 gives 51,200, while 64x64
     * gives 0 because decode then renders nothing.
     */
    override val byteSize: Long
        get() = if (isLarge()) width * height * 4L else 0L

    override val baseBytes: Long
        get() = 0x4000L

    override val isPersistent: Boolean
        get() = true

    init {
        width = clampSize(layer.widthProperty.scaleValue(f).roundToInt())
        height = clampSize(layer.heightProperty.scaleValue(f).roundToInt())
        placeholder = render(64, 64)
    }

    private fun clampSize(size: Int): Int = Math.min(Math.max(size, 64), maxSize)

    private fun isLarge(): Boolean = (width > 64) || (height > 64)

    private fun render(w: Int, h: Int): Bitmap? {
        return imageDiskCache.loadSvgBitmap(resourceId, svgString, w, h)
    }

    private fun updateSizeForScale(w: Float, h: Float) {
        // Leaves the size alone once downsample has raised sampleSize, so drawing does not grow a
        // reduced bitmap back.
        if (sampleSize > 1) {
            return
        }

        var newWidth = width
        var newHeight = height

        // Doubles both sides together until the rect is under twice the current size on both axes.
        // From 100x100 with a 450x300 rect it goes to 200x200, then 400x400, and stops because 450
        // and 300 are both below 800.
        while (w >= newWidth * 2 || h >= newHeight * 2) {
            newWidth *= 2
            newHeight *= 2
        }

        newWidth = clampSize(newWidth)
        newHeight = clampSize(newHeight)

        if (width == newWidth && height == newHeight) {
            return
        }

        width = newWidth
        height = newHeight

        // Until this finishes, draw keeps showing the previous bitmap or the placeholder.
        GlobalScope.launch(Dispatchers.IO) {
            decode(sampleSize)
            notifyObservers()
        }
    }

    override fun draw(canvas: Canvas, rect: RectF, paint: Paint?) {
        paint?.apply {
            isAntiAlias = true
            isDither = true
            isFilterBitmap = true
        }

        sampledBitmap?.let { canvas.drawBitmap(it, null, rect, paint) }
            ?: placeholder?.let { canvas.drawBitmap(it, null, rect, paint) }

        updateSizeForScale(rect.width(), rect.height())
    }

    override fun decode(sampleSize: Int) {
        if (isLarge()) {
            sampledBitmap = render(width / sampleSize, height / sampleSize)
        }
    }

    override fun release() {
        sampledBitmap = null
    }

    override fun updateForLayer(layer: Layer, f: Float) {
        val w = clampSize(layer.widthProperty.scaleValue(f).roundToInt())
        val h = clampSize(layer.heightProperty.scaleValue(f).roundToInt())
        width = Math.max(width, w)
        height = Math.max(height, h)
    }
}
