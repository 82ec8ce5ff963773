/*
 * Draws a finger bitmap centred on each active touch point over the scene. Its owner supplies the
 * points through setPointerInfos, keyed by pointer id, and every update triggers a redraw.
 */
package io.vallavo.engine.play

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.view.View
import androidx.core.content.res.ResourcesCompat
import io.vallavo.engine.R
import java.util.HashMap

class TouchPointView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs) {
    private var bitmap: Bitmap? = null
    private var halfWidth: Float = 0f
    private var halfHeight: Float = 0f

    @SuppressLint("UseSparseArrays")
    private var pointerInfos = HashMap<Int, TouchPointInfo>()

    private fun loadBitmap() {
        // The bitmap stays null if the drawable cannot be read as a BitmapDrawable, and onDraw
        // then draws nothing.
        val d = ResourcesCompat.getDrawable(resources, R.drawable.pp_ic_finger, null) as BitmapDrawable?
        if (d != null) {
            bitmap = d.bitmap
            // Integer division runs before the conversion, so a 49 px wide image gives a halfWidth
            // of 24, not 24.5.
            halfWidth = (bitmap!!.width / 2).toFloat()
            halfHeight = (bitmap!!.height / 2).toFloat()
        }
    }

    /**
     * The map is kept by reference, so later changes to it appear only on the next invalidate.
     */
    fun setPointerInfos(infos: HashMap<Int, TouchPointInfo>) {
        this.pointerInfos = infos
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val bitmap = bitmap ?: return
        for (pointerInfo in pointerInfos.values) {
            canvas.drawBitmap(bitmap, pointerInfo.posX - halfWidth, pointerInfo.posY - halfHeight, null)
        }
    }

    /**
     * The view takes whatever size the spec offers, whatever its mode, so it matches the size set
     * by the parent's layout params.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(
            MeasureSpec.getSize(widthMeasureSpec),
            MeasureSpec.getSize(heightMeasureSpec)
        )
    }

    init {
        loadBitmap()
    }
}
