/*
 * Renders a vector shape layer with fill, stroke, optional image fill and a blurred shadow. At
 * construction each shape item becomes a Path, and closed paths are also recorded and merged into
 * one union used to clip the image fill and to build applyPath. draw rebuilds the
 * view-box-to-pixel matrix when the size changes, applies the caller's alpha, then draws the
 * shadow followed by the shapes. The shadow re-renders the same paths into a blur renderer only
 * when a change detector sees new inputs. matrix, tempPath and both paints are scratch state
 * shared by every drawing call.
 */
package io.vallavo.engine.render

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.os.Build
import app.model.enums.LineCap
import app.model.enums.LineJoin
import app.layer.ShapeLayer
import io.vallavo.core.utils.ChangeDetector
import io.vallavo.engine.play.drawable.ResourceHost
import io.vallavo.engine.blur.BlurRenderer
import io.vallavo.engine.blur.RenderScriptBlur
import kotlin.math.roundToInt

/**
 * [ShapeLayerRenderer] extends [BaseLayerRenderer]. This class mainly handles used shape border
 * color and fill color.
 *
 * Border Color <-> Border Opacity
 * Background Color <-> Fill Opacity
 */
class ShapeLayerRenderer(
    private val shapeLayer: ShapeLayer,
    drawableProvider: ResourceHost,
    scale: Float,
    context: Context
) :
    BaseLayerRenderer(
        layer = shapeLayer,
        scale = scale,
        drawableProvider = drawableProvider,
        layerPathBuilder = ViewPathShaper(shapeLayer),
        context = context,
    ) {

    /**
     * The matrix is rebuilt only when this key changes; a width of 12 and a height of 5 give 12 *
     * 1000 + 5 = 12005.
     */
    private var lastSizeKey: Float = 0.0f
    private val paths: MutableList<Path> = mutableListOf()
    /**
     * Membership decides which paths get a solid fill; every path in paths may still be stroked.
     */
    private val closedPaths: MutableSet<Path> = mutableSetOf()
    private val closedUnion = Path()

    /**
     * Lazy, so the blur renderer is created only when a shadow is actually drawn.
     */
    private val blurRenderer by lazy { BlurRenderer(RenderScriptBlur(context)) }

    private val tempPath = Path()

    private val fillPaint = Paint()
    private val strokePaint = Paint()
    private val matrix = Matrix()

    init {
        fillPaint.style = Paint.Style.FILL
        fillPaint.isAntiAlias = true

        strokePaint.style = Paint.Style.STROKE
        strokePaint.isAntiAlias = true
        shapeLayer.shapeItems.forEach { shape ->
            val path = Path()
            // Shape items that appendShape rejects are skipped and never drawn.
            if (ShapePathBuilder.appendShape(shape, path)) {
                paths.add(path)
                if (shape.isClosed) {
                    closedPaths.add(path)
                }
            }
        }

        closedPaths.forEach { path ->
            closedUnion.addPath(path)
        }
    }

    private val changeDetector by lazy { ChangeDetector() }

    /**
     * A null or opaque paint gives 1. From Lollipop on, the caller's alpha is applied once through
     * a full-canvas alpha layer that draw's restoreToCount pops, and the result is 1. Before that,
     * the alpha becomes a multiplier, for example 128 / 255 ≈ 0.5, that is folded into the colors.
     */
    private fun applyPaintAlpha(paint: Paint?, canvas: Canvas): Float {
        return when {
            paint == null -> 1F
            paint.alpha >= 255 -> 1F
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP -> {
                canvas.saveLayerAlpha(0F, 0F, canvas.width.toFloat(), canvas.height.toFloat(), paint.alpha)
                1F
            }
            else -> paint.alpha / 255f
        }
    }

    private fun toCap(cap: LineCap) = when (cap) {
        LineCap.BUTT -> Paint.Cap.BUTT
        LineCap.ROUND -> Paint.Cap.ROUND
        LineCap.SQUARE -> Paint.Cap.SQUARE
    }

    private fun toJoin(join: LineJoin) = when (join) {
        LineJoin.MITER -> Paint.Join.MITER
        LineJoin.ROUND -> Paint.Join.ROUND
        LineJoin.BEVEL -> Paint.Join.BEVEL
    }

    private val bounds by lazy { RectF() }

    /**
     * Draws an optional image fill clipped to the closed union, then fills each closed path and
     * strokes every path when the layer has a border.
     */
    private fun drawPaths(canvas: Canvas, fillColor: Int, strokeColor: Int) {
        val imageKey = layer.label
        val fillImageRate = layer.fillImageRateProperty.liveValue

        if (imageKey != null && fillImageRate > 0) {
            tempPath.reset()
            closedUnion.transform(matrix, tempPath)

            bounds.set(0f, 0f, layer.widthProperty.scaleValue(scale), layer.heightProperty.scaleValue(scale))
            canvas.save()
            canvas.clipPath(tempPath)
            fillPaint.alpha = (0xFF * layer.fillOpacityProperty.scaleValue(0.01f) * layer.fillImageRateProperty.liveValue).roundToInt()
            if (drawableProvider.draw(imageKey, canvas, bounds, layer.sizing, fillPaint)) {
                layer.refreshObservers()
            }
            canvas.restore()
        }

        paths.forEach { path ->
            tempPath.reset()
            path.transform(matrix, tempPath)

            if (closedPaths.contains(path)) {
                // Setting the color also replaces the alpha, so the solid fill's alpha is
                // fillColor's alpha scaled by the solid rate, for example 200 * 0.5 = 100; the
                // alpha from the image fill does not carry over.
                fillPaint.color = fillColor
                fillPaint.alpha = (fillPaint.alpha * layer.fillSolidRateProperty.liveValue).roundToInt()
                canvas.drawPath(tempPath, fillPaint)
            }

            // The stroke is drawn after the fill, so it sits on top of it, and it covers open
            // paths as well.
            if (layer.hasBorder()) {
                strokePaint.color = strokeColor

                strokePaint.strokeWidth = layer.borderWidthProperty.scaleValue(scale)
                strokePaint.strokeCap = toCap(shapeLayer.capStyle)
                strokePaint.strokeJoin = toJoin(shapeLayer.joinStyle)

                canvas.drawPath(tempPath, strokePaint)
            }
        }
    }

    private fun drawShapes(canvas: Canvas, alphaScale: Float) {
        val fillColor = shapeLayer.fillColorProperty.liveValue.toArgb(shapeLayer.fillOpacityProperty.scaleValue(alphaScale))
        val borderColor = shapeLayer.borderColorProperty.liveValue.toArgb(shapeLayer.borderOpacityProperty.scaleValue(alphaScale))

        drawPaths(canvas, fillColor, borderColor)
    }

    private fun drawShadow(canvas: Canvas, alphaScale: Float) {
        if (layer.hasShadow()) {
            // The detector compares raw live values; unchanged inputs reuse the last blur render,
            // and only the translated draw below runs.
            val updated = changeDetector.update(
                layer.widthProperty.liveValue,
                layer.heightProperty.liveValue,
                layer.fillOpacityProperty.liveValue,
                layer.borderOpacityProperty.liveValue,
                layer.borderWidthProperty.liveValue,
                layer.shadowColorProperty.liveValue.toArgb(layer.shadowOpacityProperty.liveValue),
                layer.shadowBlurProperty.liveValue
            )

            if (updated) {
                val fillShadowColor = layer.shadowColorProperty.liveValue.toArgb(
                    layer.fillOpacityProperty.liveValue * 0.01f * alphaScale * layer.shadowOpacityProperty.liveValue
                )

                val borderShadowColor = layer.shadowColorProperty.liveValue.toArgb(
                    layer.borderOpacityProperty.liveValue * 0.01f * alphaScale * layer.shadowOpacityProperty.liveValue
                )

                // The same drawPaths routine paints the shadow, using shadow-tinted fill and
                // border colors, into the blur renderer's own canvas.
                blurRenderer.render(
                    width = layer.widthProperty.scaleValue(scale),
                    height = layer.heightProperty.scaleValue(scale),
                    radius = layer.shadowBlurProperty.scaleValue(scale)
                ) { canvas ->
                    drawPaths(canvas, fillShadowColor, borderShadowColor)
                }
            }

            // The offset is applied at draw time, so moving the shadow does not need a new blur
            // render.
            canvas.save()
            canvas.translate(layer.shadowOffsetXProperty.scaleValue(scale),
                layer.shadowOffsetYProperty.scaleValue(scale))
            blurRenderer.draw(canvas)
            canvas.restore()
        }
    }

    private fun updateMatrix() {
        val widthValue = shapeLayer.widthProperty.liveValue
        val heightValue = shapeLayer.heightProperty.liveValue
        val sizeKey = widthValue * 1000.0f + heightValue
        if (lastSizeKey == sizeKey) return
        lastSizeKey = sizeKey

        // Maps shape coordinates into scaled layer pixels: first the view-box offset, then the
        // ratio of the scaled size to the view-box size.
        matrix.reset()

        // shape viewport를 viewport 기준 먼저 원복
        matrix.postTranslate(-shapeLayer.viewBoxX, -shapeLayer.viewBoxY)

        // viewport 크기를 viewport 기준 먼저 원복
        matrix.postScale(
            layer.widthProperty.scaleValue(scale)/ shapeLayer.viewBoxWidth,
            layer.heightProperty.scaleValue(scale)/ shapeLayer.viewBoxHeight
        )
    }

    /**
     * The matrix is updated first so that the appended union is in current layer pixels even
     * before the first draw; open paths are not included.
     */
    override fun applyPath(path: Path) {
        updateMatrix()
        closedUnion.transform(matrix, tempPath)
        path.addPath(tempPath)
    }

    /**
     * The shadow is drawn before the shapes so the shapes cover it; restoreToCount pops both this
     * save and any alpha layer opened by applyPaintAlpha.
     */
    override fun draw(canvas: Canvas, paint: Paint?) {
        updateMatrix()
        val saveCount = canvas.save()
        val alphaScale = applyPaintAlpha(paint, canvas)
        drawShadow(canvas, alphaScale)
        drawShapes(canvas, alphaScale)
        canvas.restoreToCount(saveCount)
    }

    override fun reloadResource() {
    }
}
