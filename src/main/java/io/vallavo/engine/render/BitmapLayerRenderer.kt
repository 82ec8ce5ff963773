/*
 * Draws a layer's drop shadow onto a canvas so that it only shows outside the layer's own shape.
 * draw() exits early on empty size or zero opacity, then writes the scaled size, per-corner radii
 * and blur spread into fields. It clips to the inverse of the layer shape, translates by the
 * border and shadow offsets, and either fills a sharp rectangle or rounded rectangle, or draws a
 * blurred bitmap in cells laid out by ShadowLayout. The helpers read those fields, so they only
 * give correct results when called from draw after the fields are set. The blurred bitmap is
 * cached and rebuilt only when the shadow color or the layout changes.
 */
package io.vallavo.engine.render

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import app.layer.Layer
import app.layout.FloatQuad
import io.vallavo.engine.blur.Blurer
import io.vallavo.engine.blur.ShadowLayout
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * [BitmapLayerRenderer] is used for background box shadow.
 */
class BitmapLayerRenderer(
    private val layer: Layer,
    private val pathBuilder: PathShaper,
    private val scale: Float,
    private val blurer: Blurer
) : ContentRenderer {
    /**
     * Shared per-draw state: draw() writes these four values before calling drawRectShadow or
     * drawBlurredShadow, which read them instead of taking parameters.
     */
    private var width: Float = 0f
    private var height: Float = 0f
    private var cornerRadius: Float = 0f
    private var spread: Float = 0f

    /**
     * Holds the last blurred shadow; cachedColor is the color it was built with, and a different
     * color on a later draw forces a rebuild.
     */
    private var cachedBitmap: Bitmap? = null
    private var cachedColor: Int = Color.BLACK

    private val cornerRadii = FloatQuad()
    /**
     * Decides the bitmap size, the inner shape rectangle, the blur spread and the
     * source/destination cells used to draw the cached bitmap.
     */
    private val shadowLayout = ShadowLayout(blurer.maxBlurRadius)

    private val shadowPaint: Paint = Paint().apply {
        style = Paint.Style.FILL
        isAntiAlias = true
        isDither = true
        isFilterBitmap = true
    }

    private val bounds = RectF()
    private val roundPath = Path()
    private val clipPath = Path()

    override fun draw(canvas: Canvas, paint: Paint?) {
        val layerWidth = layer.widthProperty.currentValue

        // Each early return happens before canvas.save(), so no restore is needed on these paths.
        if (layerWidth <= 0f) return

        val layerHeight = layer.heightProperty.currentValue

        if (layerHeight <= 0f) return

        val layerOpacity = layer.opacityProperty.currentValue

        if (layerOpacity <= 0f) return

        val shadowOpacity = layer.shadowOpacityProperty.currentValue

        if (shadowOpacity <= 0f) return

        val borderOffset = layer.getBorderOffset(scale)

        // calculate size including the border offset
        width = layer.widthProperty.scaleValue(scale) + (borderOffset * 2)
        // For a scaled width of 200 and a border offset of 3, width becomes 206, because the
        // offset is added on both sides.
        height = layer.heightProperty.scaleValue(scale) + (borderOffset * 2)

        // calculate radius
        cornerRadius = layer.radiusProperty.liveValue

        // Per-corner radii are rebuilt only when the radius is positive; drawRectShadow rounds its
        // corners on the same test.
        if (cornerRadius > 0) {
            val minimum = layer.minScale
            cornerRadii.convertFrom(layer.cornerProperties) {
                computeCornerRadius(it.scaleValue(scale), minimum, borderOffset)
            }
        }

        // calculate shadow spread
        spread = max(layer.shadowBlurProperty.scaleValue(scale), 0f)

        // Paired with restore() below so the clip and translation do not leak into the caller's
        // later drawing.
        canvas.save()

        // The clip is set before the translation, so it stays aligned with the layer while the
        // shadow itself is moved.
        clipInverse(canvas, borderOffset)

        // move back by the border offset, then by the shadow offset
        val x = -borderOffset + layer.shadowOffsetXProperty.scaleValue(scale)
        val y = -borderOffset + layer.shadowOffsetYProperty.scaleValue(scale)

        canvas.translate(x, y)

        // A positive spread goes through the blurred, cached bitmap; zero spread draws the sharp
        // shape directly each time.
        if (spread > 0f) {
            drawBlurredShadow(canvas, paint)
        } else {
            drawRectShadow(canvas, paint)
        }
        canvas.restore()
    }

    /**
     * Example: value 8, minimum scale 0.5 and border offset 2 give max(8, 0) = 8, then 8 * 0.5 =
     * 4, then 4 + 2 = 6; a negative value becomes 0 and then only receives the offset.
     */
    private fun computeCornerRadius(
        value: Float,
        minimumScale: Float,
        borderOffset: Float
    ): Float {
        // clamp negative radius
        var value1 = max(value, 0f)
        // scale by the layer's minimum scale
        value1 *= minimumScale

        // add the border offset when there is one
        if (borderOffset > 0f) {
            value1 += borderOffset
        }
        return value1
    }

    private fun clipInverse(
        canvas: Canvas,
        borderOffset: Float
    ) {
        clipPath.reset()
        // An inverse fill type makes the clip keep everything outside the shape that pathBuilder
        // builds, so no shadow is painted beneath the layer itself.
        clipPath.fillType = Path.FillType.INVERSE_EVEN_ODD
        pathBuilder.shape(
            path = clipPath,
            scale = scale,
            offset = borderOffset,
            forShadow = true
        )
        canvas.clipPath(clipPath)
    }

    private fun isRounded() = shadowLayout.radii.anyMatches { it > 0f }

    private fun createShadowBitmap(): Bitmap {
        val dstW = shadowLayout.size.x
        val dstH = shadowLayout.size.y

        val dstBitmap = Bitmap.createBitmap(
            dstW,
            dstH,
            Bitmap.Config.ARGB_8888
        )

        val canvas = Canvas(dstBitmap)

        // The bitmap is drawn with full opacity and alpha 0xFF; shadow opacity is applied only
        // when the bitmap is drawn, so a change in opacity does not invalidate the cache.
        shadowPaint.color = layer.shadowColorProperty.liveValue.toArgb(
            100.0f
        )

        shadowPaint.alpha = 0xFF

        if (isRounded()) {
            roundPath.reset()
            roundPath.addRoundRect(
                shadowLayout.innerRect,
                shadowLayout.radii.fillBuffer(),
                Path.Direction.CW
            )
            canvas.drawPath(roundPath, shadowPaint)
        } else {
            canvas.drawRect(
                shadowLayout.innerRect,
                shadowPaint
            )
        }

        // The unblurred source is recycled straight after blurring, and only the returned bitmap
        // is kept.
        val blurredBitmap = blurer.blur(
            dstBitmap,
            shadowLayout.getScaledSpread()
        )

        dstBitmap.recycle()

        return blurredBitmap
    }

    private fun drawRectShadow(
        canvas: Canvas,
        paint: Paint?
    ) {
        shadowPaint.color = layer.shadowColorProperty.liveValue.toArgb(100.0f)
        // Caller alpha times shadow opacity as a percentage: 255 * (50 / 100) = 127.5 rounds to
        // 128; a null paint counts as 0xFF.
        shadowPaint.alpha =
            ((paint?.alpha ?: 0xFF) * (layer.shadowOpacityProperty.liveValue / 100f)).roundToInt()

        // The rectangle starts at the origin because the canvas has already been moved by the
        // border and shadow offsets.
        bounds.set(
            0f,
            0f,
            width,
            height
        )

        if (cornerRadius > 0) {
            roundPath.reset()
            roundPath.addRoundRect(
                bounds,
                cornerRadii.fillBuffer(),
                Path.Direction.CW
            )
            canvas.drawPath(roundPath, shadowPaint)
        } else {
            canvas.drawRect(bounds, shadowPaint)
        }
    }

    private fun drawBlurredShadow(
        canvas: Canvas,
        paint: Paint?
    ) {
        // A true result means the new size, radii or spread changed the layout, which forces the
        // cached bitmap to be rebuilt.
        val damaged = shadowLayout.update(width, height, cornerRadii, spread)

        val color = layer.shadowColorProperty.liveValue.toArgb(100.0f)

        val cacheHit = color == cachedColor

        var bitmap = cachedBitmap

        // The old bitmap is recycled before it is replaced; a missing bitmap or a changed color
        // also triggers a rebuild.
        if (!cacheHit || damaged || bitmap == null) {
            bitmap?.recycle()

            bitmap = createShadowBitmap()

            cachedBitmap = bitmap
            cachedColor = color
        }
        val opacity = ((paint?.alpha ?: 0xFF) * (layer.shadowOpacityProperty.liveValue / 100f)).roundToInt()
        shadowPaint.alpha = opacity

        // Every cell is drawn from the one cached bitmap with the same paint, so they share the
        // opacity set just above.
        shadowLayout.renderCells { srcRect, dstRect ->
            canvas.drawBitmap(bitmap, srcRect, dstRect, shadowPaint)
        }
    }
}
