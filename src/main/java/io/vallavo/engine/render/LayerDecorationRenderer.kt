/*
 * Draws the decorations shared by layer renderers: fill, border and shadow. Each one reads the
 * layer's live property values on every call. Fill and border reuse a single Path, which each call
 * rebuilds before drawing, and each has its own Paint set up as anti-aliased in init. The shadow
 * renderer is chosen once, at construction: oval layers get LayerShadowRenderer and all other
 * layers get BitmapLayerRenderer with a RenderScript blur. Opacity values are combined with the
 * alpha of the caller's paint through RenderUtils.computeAlpha.
 */
package io.vallavo.engine.render

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import app.layer.Layer
import app.layer.OvalLayer
import io.vallavo.engine.play.drawable.ResourceHost
import io.vallavo.engine.blur.RenderScriptBlur

internal class LayerDecorationRenderer(
    private val layer: Layer,
    private val scale: Float,
    private val resourceProvider: ResourceHost,
    private val pathBuilder: PathShaper,
    context: Context
) {

    private val fillPaint = Paint()
    private val strokePaint = Paint()
    private val path = Path()
    private val bounds = RectF()

    private val shadowRenderer: ContentRenderer

    init {
        fillPaint.style = Paint.Style.FILL
        fillPaint.isAntiAlias = true

        strokePaint.style = Paint.Style.STROKE
        strokePaint.isAntiAlias = true

        shadowRenderer = if (layer is OvalLayer) {
            LayerShadowRenderer(
                layer,
                pathBuilder,
                scale,
            )
        } else {
            BitmapLayerRenderer(
                layer,
                pathBuilder,
                scale,
                RenderScriptBlur(context)
            )
        }
    }

    fun drawFill(paint: Paint?, canvas: Canvas) {
        val fillOpacity = layer.fillOpacityProperty.liveValue

        if (fillOpacity <= 0) {
            return
        }

        // A null paint passes this check, so drawing without a paint still fills; only a paint
        // whose alpha is 0 skips the fill.
        if (paint?.alpha != 0) {
            path.reset()
            pathBuilder.shape(path, scale, 0F, true)
            val fillAlpha = fillOpacity

            val label = layer.label
            val fillImageRate = layer.fillImageRateProperty.liveValue
            val fillSolidRate = layer.fillSolidRateProperty.liveValue

            // The image fill needs a label and a positive image rate. It is clipped to the layer
            // shape, laid out by layer.sizing, and uses an alpha built from image rate times fill
            // opacity, scaled by the caller's paint alpha.
            if (label != null && fillImageRate > 0) {
                bounds.set(
                    0F, 0F, layer.widthProperty.scaleValue(scale),
                    layer.heightProperty.scaleValue(scale)
                )

                canvas.save()
                canvas.clipPath(path)
                fillPaint.alpha = RenderUtils.computeAlpha(fillImageRate * fillAlpha, paint)

                if (resourceProvider.draw(
                        label,
                        canvas,
                        bounds,
                        layer.sizing,
                        fillPaint
                    )
                ) {
                    layer.refreshObservers()
                }

                canvas.restore()
            }

            // The solid fill is painted in the same shape over the image fill, so both show when
            // both rates are positive.
            if (fillSolidRate > 0) {
                fillPaint.color = layer.fillColorProperty.liveValue
                    .toArgb(100F)

                fillPaint.alpha = RenderUtils.computeAlpha(fillAlpha * fillSolidRate, paint)
                canvas.drawPath(path, fillPaint)
            }
        }
    }

    /**
     * True when some corner has a positive radius that the inward inset reaches or passes; for
     * example, radius 4 with inset -5 gives -1, so it matches.
     */
    private fun isInsideClip(borderInset: Float): Boolean {
        return layer.cornerProperties.anyMatches { property ->
            val cornerRadius = property.scaleValue(scale)
            cornerRadius > 0 && cornerRadius + borderInset <= 0
        }
    }

    fun drawStroke(paint: Paint?, canvas: Canvas) {
        val borderColor = layer.borderColorProperty.liveValue
        val borderAlpha = layer.borderOpacityProperty.liveValue
        val borderWidth = layer.borderWidthProperty.scaleValue(scale)

        if (borderWidth <= 0 || borderAlpha <= 0) {
            return
        }

        val borderInset = layer.getBorderInset(scale)

        strokePaint.color = borderColor.toArgb(100F)
        strokePaint.alpha = RenderUtils.computeAlpha(borderAlpha, paint)

        if (isInsideClip(borderInset)) {
            // Border is filled as the ring between the outer shape and the shape shrunk by its width
            strokePaint.style = Paint.Style.FILL
            path.reset()
            // With EVEN_ODD, the inner shape cancels where it overlaps the outer one. Passing
            // false lets both shapes accumulate in the one path after the reset above.
            path.fillType = Path.FillType.EVEN_ODD

            pathBuilder.shape(path, scale, 0F, false)
            pathBuilder.shape(path, scale, -borderWidth, false)
            path.close()
        } else {
            // The style is set again here because the other branch switches the shared stroke
            // paint to FILL; the path is stroked at borderWidth along the shape shifted by
            // borderInset.
            strokePaint.style = Paint.Style.STROKE
            strokePaint.strokeWidth = borderWidth
            pathBuilder.shape(path, scale, borderInset, true)
        }

        canvas.drawPath(path, strokePaint)
    }

    fun drawShadow(paint: Paint?, canvas: Canvas) {
        if (layer.hasShadow()) {
            shadowRenderer.draw(canvas, paint)
        }
    }

}
