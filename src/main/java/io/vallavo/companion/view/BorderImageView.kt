/*
 * Draws the image clipped to a rounded rectangle inset by the border width, then strokes a rounded
 * border over it. onDraw reads the three public properties on every pass, and their setters redraw
 * only when the value actually changes.
 */
package io.vallavo.companion.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatImageView

class BorderImageView(context: Context, attrs: AttributeSet) : AppCompatImageView(context, attrs) {
    var borderWidth: Float = 0f
        set(value) {
            if (field != value) {
                field = value
                invalidate()
            }
        }
    var borderRadius: Float = 0f
        set(value) {
            if (field != value) {
                field = value
                invalidate()
            }
        }
    var borderColor: Int = Color.BLACK
        set(value) {
            if (field != value) {
                field = value
                invalidate()
            }
        }
    /**
     * The stroke straddles its path, so this rectangle is inset by half the width to keep the
     * whole stroke inside the view: width 100 and borderWidth 4 give 2..98, which paints 0..100.
     */
    private val borderRect = RectF()
    private val strokePaint = Paint().apply {
        style = Paint.Style.STROKE
        isAntiAlias = true
    }
    private val innerRect = RectF()
    private val clipPath = Path()

    override fun onDraw(canvas: Canvas) {
        borderRect.set(
            borderWidth / 2,
            borderWidth / 2,
            width - borderWidth / 2,
            height - borderWidth / 2
        )
        innerRect.set(
            borderWidth,
            borderWidth,
            width - borderWidth,
            height - borderWidth
        )
        clipPath.reset()
        clipPath.addRoundRect(innerRect, borderRadius, borderRadius, Path.Direction.CW)
        // Save and restore wrap only super.onDraw, so the clip applies to the image and not to the
        // border drawn afterwards.
        canvas?.save()
        canvas?.clipPath(clipPath)
        super.onDraw(canvas)
        canvas?.restore()
        strokePaint.color = borderColor
        strokePaint.strokeWidth = borderWidth
        canvas?.drawRoundRect(borderRect, borderRadius, borderRadius, strokePaint)
    }
}
