/*
 * Renders a layer's drop shadow into a cached offscreen bitmap and copies that bitmap onto the
 * target canvas on each draw. draw asks updateState whether any scaled size, offset, blur, colour
 * or opacity changed, and it also tracks the alpha fraction of the incoming paint. Only when one
 * of these changed does drawLayer clear the bitmap, clip out the layer's own shape and paint a
 * blurred or a hard shadow. The fields hold the last seen values and the padding (left, top,
 * right, bottom) that places the layer inside the bitmap, so updateState must run before
 * getBitmapCanvas sizes the bitmap.
 */
package io.vallavo.engine.render

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import app.layer.Layer
import kotlin.math.ceil
import kotlin.math.min

class LayerShadowRenderer(
    private val layer: Layer,
    private val pathBuilder: PathShaper,
    private val scale: Float
) : ContentRenderer {

    private var width = 0.0f
    private var height = 0.0f
    private var radius = 0.0f
    private var offsetX = 0.0f
    private var offsetY = 0.0f
    private var blur = 0.0f
    private var opacity = 0.0f
    private var borderOffset = 0.0f
    private var left = 0.0f
    private var right = 0.0f
    private var top = 0.0f
    private var bottom = 0.0f
    /**
     * lastColor is also the paint colour of the hard shadow. lastAlphaFraction starts at -1.0f, so
     * the first draw sees an alpha change for any non-negative fraction.
     */
    private var lastColor = -1
    private var lastAlphaFraction = -1.0f
    private var bitmap: Bitmap? = null
    private var bitmapCanvas: Canvas? = null
    private val path: Path by lazy { Path() }
    private val paint: Paint by lazy { Paint() }
    private val clipPath: Path by lazy { Path() }


    private fun drawBlurShadow(model: Layer, canvas: Canvas, paint: Paint?) {
        // Opacity is on the same scale as the 100.0f passed to toArgb in updateState. Here it is
        // scaled by the incoming paint's alpha fraction and capped at 99.5.
        val finalOpacity = min(opacity * RenderUtils.getAlphaFraction(paint), 99.5f)
        this.paint.reset()
        this.paint.style = Paint.Style.FILL
        this.paint.alpha = 0
        this.paint.setShadowLayer(
            model.shadowBlurProperty.scaleValue(scale),
            model.shadowOffsetXProperty.scaleValue(scale),
            model.shadowOffsetYProperty.scaleValue(scale),
            model.shadowColorProperty.value.toArgb(finalOpacity)
        )
        // The offset goes to setShadowLayer above, so unlike drawHardShadow this method does not
        // translate the canvas.
        path.reset()
        this.pathBuilder.shape(this.path, scale, borderOffset, true)
        canvas.drawPath(path, this.paint)
    }

    private fun drawHardShadow(model: Layer, canvas: Canvas, paint: Paint?) {
        this.paint.reset()
        this.paint.color = lastColor
        this.paint.style = Paint.Style.FILL
        this.paint.alpha = RenderUtils.computeAlpha(model.shadowOpacityProperty.value, paint)
        path.reset()
        this.pathBuilder.shape(path, scale, model.getBorderOffset(scale), true)
        // A hard shadow is the plain shape moved by the shadow offset. The translate is skipped
        // when both offsets are zero.
        if (offsetX != 0.0f || offsetY != 0.0f) {
            canvas.translate(offsetX, offsetY)
        }
        canvas.drawPath(path, this.paint)
    }

    private fun getBitmapCanvas(): Canvas {
        // The bitmap covers the layer, the border offset on both sides and the padding. Example:
        // left 5, right 11, borderOffset 2 and width 100 give ceil(120.0) = 120 pixels.
        val widthPixels = ceil(left + borderOffset + width + borderOffset + right).toInt()
        val heightPixels = ceil(top + borderOffset + height + borderOffset + bottom).toInt()
        val existingBitmap = bitmap
        var canvas: Canvas
        // The bitmap only grows. A smaller shadow reuses the larger bitmap, and draw positions it
        // by left and top, so the extra area stays blank.
        if (existingBitmap == null || existingBitmap.width < widthPixels || existingBitmap.height < heightPixels) {
            val newBitmap = Bitmap.createBitmap(widthPixels, heightPixels, Bitmap.Config.ARGB_8888)
            canvas = Canvas(newBitmap)
            // This save marks the clean state that later restore calls return to.
            canvas.save()
            bitmap = newBitmap
            bitmapCanvas = canvas
        } else {
            canvas = bitmapCanvas ?: Canvas(existingBitmap)
            // The clear removes the previous pixels. The restore drops the previous translate and
            // inverse clip before save marks the clean state again; without it, translates and
            // clips would stack across redraws.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
            canvas.restore()
            canvas.save()
        }
        return canvas
    }

    private fun drawLayer(paint: Paint?) {
        val canvas = getBitmapCanvas()
        // Moves the layer origin to the padding corner. draw undoes this by drawing the bitmap at
        // (-left, -top).
        canvas.translate(left, top)
        clipInverse(layer, canvas)
        // Any positive raw blur value picks the blurred shadow; zero or less gives the hard
        // shadow.
        if (layer.shadowBlurProperty.value > 0.0f) {
            this.drawBlurShadow(layer, canvas, paint)
        } else {
            this.drawHardShadow(layer, canvas, paint)
        }
    }

    // Clips out the layer's own shape so the shadow is only drawn around it.
    private fun clipInverse(model: Layer, canvas: Canvas) {
        clipPath.reset()
        clipPath.fillType = Path.FillType.INVERSE_EVEN_ODD
        this.pathBuilder.shape(clipPath, scale, this.borderOffset, true)
        canvas.clipPath(clipPath)
    }

    private fun updateState(): Boolean {
        val newWidth = layer.widthProperty.scaleValue(scale)
        val newHeight = layer.heightProperty.scaleValue(scale)
        val newRadius = layer.radiusProperty.scaleValue(scale)
        val newOffsetX = layer.shadowOffsetXProperty.scaleValue(scale)
        val newOffsetY = layer.shadowOffsetYProperty.scaleValue(scale)
        val newBlur = layer.shadowBlurProperty.scaleValue(scale)
        val newColor = layer.shadowColorProperty.value.toArgb(100.0f)
        val newOpacity = layer.shadowOpacityProperty.value
        val newBorderOffset = layer.getBorderOffset(scale)

        // The alpha of the incoming paint is not part of this check; draw tracks it separately.
        val hasChanges = newWidth != width ||
            newHeight != height ||
            newRadius != radius ||
            newOffsetX != offsetX ||
            newOffsetY != offsetY ||
            newBlur != blur ||
            newColor != lastColor ||
            newOpacity != opacity ||
            newBorderOffset != borderOffset

        if (!hasChanges) {
            return false
        }

        width = newWidth
        height = newHeight
        radius = newRadius
        blur = newBlur
        offsetX = newOffsetX
        offsetY = newOffsetY
        lastColor = newColor
        opacity = newOpacity
        borderOffset = newBorderOffset

        // Padding around the layer so the shadow fits inside the cached bitmap
        val blurRadius = blur * 1.5f + borderOffset
        // Example: blur 4 and borderOffset 2 give 8; with offsetX 3, left is 5 and right is 11, so
        // the padding shifts toward the side the shadow falls on.
        left = blurRadius - offsetX
        right = offsetX + blurRadius
        top = blurRadius - offsetY
        bottom = blurRadius + offsetY
        return true
    }

    override fun draw(canvas: Canvas, paint: Paint?) {
        if (layer.hasShadow()) {
            val alphaFraction = RenderUtils.getAlphaFraction(paint)
            // The fraction is stored before the redraw decision, so the next draw compares against
            // it.
            val alphaChanged = alphaFraction != lastAlphaFraction
            lastAlphaFraction = alphaFraction
            // updateState sits on the left of ||, so it always runs and stores the new values,
            // even when an alpha change alone would trigger the redraw.
            if (updateState() || alphaChanged) {
                drawLayer(paint)
            }

            val currentBitmap = bitmap
            if (currentBitmap != null) {
                // A null paint draws the cached pixels unchanged, since the paint's alpha was
                // already used when the shadow was painted.
                canvas.drawBitmap(currentBitmap, -left, -top, null)
            }
        }
    }
}
