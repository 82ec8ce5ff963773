/*
 * Draws a bitmap scaled to fit wholly inside the view, centred, with rounded corners and a thin
 * stroked border around the image itself rather than the view. The fit is recomputed on every draw
 * from the current size, so resizing needs no extra call.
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
import kotlin.math.min

class FullPieThumbnailView(context: Context, attributeSet: AttributeSet) : View(context,
    attributeSet) {
    private var image: Bitmap? = null
    private val imageBounds = RectF()
    private val clipPath = Path()
    private val borderWidth = context.resources.getDimension(R.dimen.one_dp) * 0.5f
    private val cornerRadius = context.resources.getDimension(R.dimen.one_dp) * 2

    private val borderPaint = Paint().apply {
        color = context.resources.getColor(R.color.gray250, null)
        style = Paint.Style.STROKE
        strokeWidth = borderWidth
        isAntiAlias = true
    }

    private fun fitBitmapToBounds(image: Bitmap) {
        // Contain fit: the smaller ratio wins. With borderWidth 1, a 100x50 view and a 200x200
        // bitmap give ratios 0.495 and 0.245, so the image is 49x49 at left 25.5, top 0.5.
        val widthRatio = (width - borderWidth) / image.width
        val heightRatio = (height - borderWidth) / image.height
        val ratio = min(widthRatio, heightRatio)
        val imageWidth = image.width * ratio
        val imageHeight = image.height * ratio

        val left = (width - imageWidth) / 2f
        val top = (height - imageHeight) / 2f
        imageBounds.set(left, top, left + imageWidth, top + imageHeight)
    }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        // With no image only the base view is drawn, with no border.
        val image = image ?: return

        fitBitmapToBounds(image)

        canvas.save()
        clipPath.reset()
        clipPath.addRoundRect(imageBounds, cornerRadius, cornerRadius, Path.Direction.CW)
        canvas.clipPath(clipPath)
        // A null source rectangle draws the whole bitmap, scaled into imageBounds.
        canvas.drawBitmap(image, null, imageBounds, null)
        // Restoring before the border keeps the stroke from being cut by the clip.
        canvas.restore()
        canvas.drawRoundRect(imageBounds, cornerRadius, cornerRadius, borderPaint)
    }

    fun setImageBitmap(image: Bitmap?) {
        this.image = image
        invalidate()
    }

}
