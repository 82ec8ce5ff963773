/*
 * Draws a bitmap as a card: the canvas is clipped to a rounded rectangle inset by half the border,
 * the bitmap fills it centred, and a border is stroked on the same rectangle. By default the
 * bitmap is scaled to cover the card and the overflow is cut off by the clip; with keepOriginal it
 * is drawn at its own size and centred. setBitmap stores both values and redraws, and draw
 * recomputes the layout every frame.
 */
package io.vallavo.companion.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import io.vallavo.companion.R
import kotlin.math.max

/**
 * 파이 썸네일 이미지를 표시하고 카드 형태의 틀을 잡아주는 뷰
 */
class PieThumbnailView(context: Context, attrs: AttributeSet) : View(context, attrs) {
    private var bitmap: Bitmap? = null
    private var keepOriginalSize = false

    private val clipBounds = RectF()
    private val destBounds = RectF()

    private val bitmapPaint = Paint().apply {
        isAntiAlias = true
    }

    private val clipPath = Path()

    private val borderWidth = context.resources.getDimension(R.dimen.one_dp)
    private val cornerRadius = context.resources.getDimension(R.dimen.one_dp) * 3

    private val borderPaint = Paint().apply {
        color = context.resources.getColor(R.color.divider, null)
        style = Paint.Style.STROKE
        strokeWidth = borderWidth
        isAntiAlias = true
    }

    private fun fitBitmap(bounds: RectF, bitmap: Bitmap) {
        // Cover fit: the larger ratio wins. Bounds 100x100 and a 200x100 bitmap give ratios 0.5
        // and 1, so the image stays 200x100 at left -50 and its sides are clipped.
        val ratio = if (!keepOriginalSize)
            max(bounds.width() / bitmap.width,
                bounds.height() / bitmap.height)
        else
            1.0f
        val imageWidth = bitmap.width * ratio
        val imageHeight = bitmap.height * ratio

        val left = bounds.left + (bounds.width() - imageWidth) / 2f
        val top = bounds.top + (bounds.height() - imageHeight) / 2f
        destBounds.set(left, top, left + imageWidth, top + imageHeight)
    }

    fun setBitmap(bitmap: Bitmap?, keepOriginal: Boolean = false) {
        this.bitmap = bitmap
        keepOriginalSize = keepOriginal
        invalidate()
    }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)

        // Insetting by half the border keeps the stroke, which is centred on the path, wholly
        // inside the canvas.
        clipBounds.set(borderWidth / 2,
            borderWidth / 2, canvas.width - borderWidth / 2, canvas.height - borderWidth / 2)

        canvas.save()
        clipPath.reset()
        clipPath.addRoundRect(clipBounds, cornerRadius, cornerRadius, Path.Direction.CW)
        canvas.clipPath(clipPath)

        bitmap?.let {
            // Zero-sized bitmaps are skipped, since fitBitmap divides by their width and height.
            if (it.width > 0 && it.height > 0) {
                fitBitmap(clipBounds, it)
                canvas.drawBitmap(it, null, destBounds, bitmapPaint)
            }
        }

        canvas.restore()
        // Drawn after restore so the clip does not cut the border; it is drawn even when there is
        // no bitmap.
        canvas.drawRoundRect(clipBounds, cornerRadius, cornerRadius, borderPaint)
    }

}
