/*
 * Shared drawing helpers for layer renderers: canvas transforms and clipping for layers, mask
 * clipping, oval and rectangle path building, text paint setup, alpha math and the hover outline.
 * The object holds one Camera, matrices, paths, a paint and a corner buffer that every call
 * reuses, so anything built in them must be used before the next call. applyLayerTransform moves a
 * canvas into a layer's local space, and applyTransform maps a mask path through the same steps,
 * so masks line up with the layers drawn in that space. Opacities act as percentages and are
 * combined with a paint's 0–255 alpha.
 */
package io.vallavo.engine.render

import android.graphics.Camera
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Build
import android.text.TextPaint
import app.layer.ContainerLayer
import app.layer.Layer
import app.layer.ShapeLayer2
import app.layer.TextElement
import app.layout.FloatQuad
import app.model.enums.Axis3D
import app.model.enums.HorizontalAlign
import app.animation.FloatProperty
import io.vallavo.engine.play.font.PPFontProvider
import kotlin.math.round

internal object RenderUtils {

    private val camera = Camera()
    private val matrix = Matrix()
    private val cameraMatrix = Matrix()
    private val clipPath = Path()
    private val tempPath = Path()
    private val strokePaint = Paint()

    private var cornerHelper = FloatQuad()

    /**
     * Maps a mask's local path with post-concatenated steps. Points go through them in this order:
     * shift by -origin, an optional 3D turn about the pivot, scale in percent (150 means 1.5), 2D
     * rotation in degrees, then a move to x and y. This matches the order applyLayerTransform
     * produces on a canvas.
     */
    private fun applyTransform(path: Path, maskLayer: ShapeLayer2, scale: Float) {
        val transform = matrix
        transform.reset()
        transform.postTranslate(
            -maskLayer.widthProperty.scaleValue(scale) * maskLayer.originX,
            -maskLayer.heightProperty.scaleValue(scale) * maskLayer.originY,
        )
        val rotation3d = maskLayer.rotation3dProperty.liveValue
        if (rotation3d != 0f) {
            val pivotOffsetX = maskLayer.pivotX - maskLayer.originX
            val pivotOffsetY = maskLayer.pivotY - maskLayer.originY
            // The pivot is stored relative to the origin. Shifting it to zero before the camera
            // matrix and back afterwards makes the 3D turn happen around the pivot.
            if (pivotOffsetX != 0f || pivotOffsetY != 0f) {
                transform.postTranslate(
                    -maskLayer.widthProperty.scaleValue(scale) * pivotOffsetX,
                    -maskLayer.heightProperty.scaleValue(scale) * pivotOffsetY,
                )
            }
            val cam = camera
            // Save and restore keep this rotation from piling up on the shared camera across
            // calls.
            cam.save()
            applyRotation3D(maskLayer, scale)
            val rotationMatrix = cameraMatrix
            cam.getMatrix(rotationMatrix)
            transform.postConcat(rotationMatrix)
            cam.restore()
            if (pivotOffsetX != 0f || pivotOffsetY != 0f) {
                transform.postTranslate(
                    maskLayer.widthProperty.scaleValue(scale) * pivotOffsetX,
                    maskLayer.heightProperty.scaleValue(scale) * pivotOffsetY,
                )
            }
        }
        transform.postScale(
            maskLayer.scaleXProperty.liveValue.toFloat() / 100,
            maskLayer.scaleYProperty.liveValue.toFloat() / 100,
        )
        transform.postRotate(maskLayer.rotationProperty.liveValue.toFloat())
        transform.postTranslate(
            maskLayer.xProperty.scaleValue(scale),
            maskLayer.yProperty.scaleValue(scale),
        )
        path.transform(transform)
    }

    private fun applyRotation3D(layer: Layer, scale: Float) {
        val axis = layer.r3Axis
        when (axis) {
            Axis3D.X -> camera.rotateX(layer.rotation3dProperty.liveValue)
            Axis3D.Y -> camera.rotateY(layer.rotation3dProperty.liveValue)
            else -> {}
        }
        val depth = layer.depth * scale
        // A depth of zero or less puts the camera as far away as a float allows, which flattens
        // the perspective. Otherwise the depth is divided by 72 into the camera's location units,
        // so a depth of 720 gives z = -10.
        val distance = if (depth <= 0) Float.MAX_VALUE else depth
        val cameraZ = -(distance / 72f)
        camera.setLocation(0f, 0f, cameraZ)
    }

    /**
     * Clips the canvas to a container's inner area when clipping is on, then always shifts it by
     * the negative scroll offsets. The clip rect is inset by the inside border width (width 100
     * with border 2 gives 2 to 98), and corner radii shrink by the same amount.
     */
    fun clipLayer(canvas: Canvas, layer: ContainerLayer, scale: Float) {
        if (layer.isClipEnabled) {
            val borderWidth = layer.getInsideBorderWidth(scale)

            val rect = RectF(
                borderWidth,
                borderWidth,
                layer.widthProperty.scaleValue(scale) - borderWidth,
                layer.heightProperty.scaleValue(scale) - borderWidth
            )

            if (layer.radiusProperty.liveValue > 0) {
                val minScale = layer.minScale

                cornerHelper.convertFrom(
                    layer.cornerProperties,
                    InsetRadiusFunction(scale, minScale, borderWidth)
                )

                val path = clipPath
                path.reset()
                path.addRoundRect(rect, cornerHelper.fillBuffer(), Path.Direction.CW)

                canvas.clipPath(path)
            } else {
                canvas.clipRect(rect)
            }
        }

        // The scroll shift comes after the clip, so the clip stays in place while the content
        // moves under it.
        canvas.translate(
            -layer.scrollXProperty.scaleValue(scale),
            -layer.scrollYProperty.scaleValue(scale)
        )
    }

    /**
     * Moves the canvas into a layer's local space and folds the layer's opacity into the paint's
     * alpha. Canvas calls pre-concatenate, so points go through them in reverse order: the origin
     * shift written last runs first, then the pivoted 3D turn, the scale, the rotation and the
     * move to x and y.
     */
    fun applyLayerTransform(canvas: Canvas, paint: Paint?, layer: Layer, scale: Float) {
        canvas.translate(layer.xProperty.scaleValue(scale), layer.yProperty.scaleValue(scale))
        canvas.rotate(layer.rotationProperty.liveValue.toFloat())

        canvas.scale(
            layer.scaleXProperty.liveValue.toFloat() / 100,
            layer.scaleYProperty.liveValue.toFloat() / 100
        )
        val rotation3d = layer.rotation3dProperty.liveValue

        if (rotation3d != 0f) {
            camera.save()

            val pivotOffsetX = layer.pivotX - layer.originX
            val pivotOffsetY = layer.pivotY - layer.originY
            if (pivotOffsetX != 0f || pivotOffsetY != 0f) {
                canvas.translate(
                    layer.widthProperty.scaleValue(scale) * pivotOffsetX,
                    layer.heightProperty.scaleValue(scale) * pivotOffsetY
                )
            }

            applyRotation3D(layer, scale)
            camera.applyToCanvas(canvas)
            camera.restore()

            if (pivotOffsetX != 0f || pivotOffsetY != 0f) {
                canvas.translate(
                    -layer.widthProperty.scaleValue(scale) * pivotOffsetX,
                    -layer.heightProperty.scaleValue(scale) * pivotOffsetY
                )
            }
        }

        canvas.translate(
            -layer.widthProperty.scaleValue(scale) * layer.originX,
            -layer.heightProperty.scaleValue(scale) * layer.originY
        )

        if (paint != null) {
            val opacity = layer.opacityProperty.liveValue.toFloat()
            // Opacity 50 on alpha 200 gives round(200 * 50 / 100) = 100. The caller's paint is
            // changed in place.
            val alpha = round(paint.alpha.toFloat() * opacity / 100f).toInt()

            paint.alpha = alpha
        }
    }

    /**
     * The radius shrinks by the inset: 10 with minScale 1 and inset 2 gives 8.
     */
    private fun insetRadius(radius: Float, minScale: Float, inset: Float): Float {
        return radius * minScale - inset
    }

    /**
     * Only positive radii grow by the outset, so square corners stay square: 6 with minScale 1 and
     * outset 2 gives 8, while 0 stays 0.
     */
    private fun outsetRadius(radius: Float, minScale: Float, outset: Float): Float {
        val radiusToUse = radius * minScale

        return if (radiusToUse > 0) {
            radiusToUse + outset
        } else {
            radiusToUse
        }
    }

    /**
     * The shared clipPath is reset first, so the mask renderer's applyPath adds to an empty path
     * before the mask's own transform maps it.
     */
    fun applyMask(maskLayer: ShapeLayer2, maskLayerRenderer: BaseLayerRenderer, canvas: Canvas, scale: Float) {
        val path = clipPath
        path.reset()
        maskLayerRenderer.applyPath(path)
        applyTransform(path, maskLayer, scale)
        canvas.clipPath(path)
    }

    fun getAlphaFraction(paint: Paint?): Float {
        return if (paint == null) {
            1f
        } else {
            paint.alpha / 255f
        }
    }

    /**
     * Adds an oval over the layer's scaled bounds, grown by outset on every side. When standalone,
     * the path is reset first and closed afterwards; otherwise the oval is appended to what the
     * path already holds. The temporary rect is borrowed from the pool and given back.
     */
    fun addCirclePath(
        layer: Layer,
        path: Path,
        scale: Float,
        outset: Float,
        standalone: Boolean
    ) {
        if (standalone) {
            path.reset()
        }
        val tempRect = RectPoolHolder.get().acquire()
        tempRect.set(
            -outset,
            -outset,
            layer.widthProperty.scaleValue(scale) + outset,
            layer.heightProperty.scaleValue(scale) + outset
        )
        path.addOval(tempRect, Path.Direction.CW)
        RectPoolHolder.get().release(tempRect)
        if (standalone) {
            path.close()
        }
    }

    fun addRoundRectPath(
        layer: Layer,
        path: Path,
        scale: Float,
        outset: Float,
        standalone: Boolean
    ) {
        if (standalone) {
            path.reset()
        }
        val tempRect = RectPoolHolder.get().acquire()
        tempRect.set(
            -outset,
            -outset,
            layer.widthProperty.scaleValue(scale) + outset,
            layer.heightProperty.scaleValue(scale) + outset
        )

        // With a radius, each corner is scaled, multiplied by minScale and grown by outset through
        // OutsetRadiusFunction; without a radius, a plain rectangle is added.
        if (layer.radiusProperty.liveValue > 0) {
            val minScale = layer.minScale
            cornerHelper.convertFrom(layer.cornerProperties, OutsetRadiusFunction(scale, minScale, outset))

            path.addRoundRect(tempRect, cornerHelper.fillBuffer(), Path.Direction.CW)
        } else {
            path.addRect(tempRect, Path.Direction.CW)
        }

        RectPoolHolder.get().release(tempRect)

        if (standalone) {
            path.close()
        }
    }

    fun createTextPaint(textElement: TextElement?, scale: Float, fontProvider: PPFontProvider?, drawPaint: Paint? = null): TextPaint {
        val paint = TextPaint()
        paint.isAntiAlias = true

        // With no text element, the result is a plain anti-aliased paint with default settings.
        if (textElement == null) {
            return paint
        }

        val style = textElement.style

        when (style.textAlign) {
            HorizontalAlign.CENTER -> paint.textAlign = Paint.Align.CENTER
            HorizontalAlign.RIGHT -> paint.textAlign = Paint.Align.RIGHT
            else -> paint.textAlign = Paint.Align.LEFT
        }

        paint.color = textElement.textColorProperty.liveValue.toArgb(100F)

        val textOpacity = textElement.textOpacityProperty.liveValue
        // Text opacity 80 gives alpha 204. A draw paint with alpha 128 lowers that to round(204 *
        // 128 / 255) = 102; a fully opaque draw paint leaves it unchanged.
        paint.alpha = round(255F * textOpacity / 100F).toInt()

        if (drawPaint != null && drawPaint.alpha < 255) {
            paint.alpha = round(paint.alpha.toFloat() * drawPaint.alpha.toFloat() / 255F).toInt()
        }

        // The !! throws if the style has no scaled font size. Letter spacing is measured in ems,
        // so a style value of 5 becomes 0.05.
        paint.textSize = style.getScaledFontSize(scale)!!
        if (Build.VERSION.SDK_INT >= 21) {
            paint.letterSpacing = (style.letterSpacing ?: 0F) * 0.01F
        }

        // Two reserved family names map to the system sans-serif in bold or regular. Every other
        // name goes to the font provider, and a null provider leaves the typeface null.
        if ("SYSTEM_DEFAULT-Bold" == style.fontFamily) {
            paint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        } else if ("SYSTEM_DEFAULT-Regular" == style.fontFamily) {
            paint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
        } else {
            paint.typeface = fontProvider?.getFont(style.fontFamily)
        }

        return paint
    }

    /**
     * Opacity 50 with a full-alpha paint gives round(127.5) = 128; with no paint, the fraction is
     * 1.
     */
    fun computeAlpha(opacity: Float, paint: Paint?): Int {
        return round(255F * opacity / 100F * getAlphaFraction(paint)).toInt()
    }

    /**
     * Draws a hover highlight around the layer's bounds, widened by its scaled hit insets. It is a
     * light fill plus an outline, with corner radius 3 and stroke width both multiplied by scale.
     */
    fun drawHoverOutline(layer: Layer, scale: Float, canvas: Canvas) {
        val rect = RectPoolHolder.get().acquire()

        rect.set(
            -layer.hitInsets.left * scale,
            -layer.hitInsets.top * scale,
            layer.widthProperty.scaleValue(scale) + layer.hitInsets.right * scale,
            layer.heightProperty.scaleValue(scale) + layer.hitInsets.bottom * scale
        )

        tempPath.reset()
        val radius = 3F * scale
        tempPath.addRoundRect(rect, radius, radius, Path.Direction.CW)

        with(strokePaint) {
            color = Color.rgb(129, 105, 255)
            strokeWidth = scale
            style = Paint.Style.FILL
            // The fill's alpha is 15% of the highlight opacity and the outline's is 70%, so
            // opacity 100 gives 38 and 178 after truncation.
            alpha = (layer.highlightOpacityProperty.liveValue.toDouble() * 0.15 / 100 * 255).toInt()
        }

        canvas.drawPath(tempPath, strokePaint)

        strokePaint.apply {
            style = Paint.Style.STROKE
            alpha = (layer.highlightOpacityProperty.liveValue.toDouble() * 0.7 / 100 * 255).toInt()
        }

        canvas.drawPath(tempPath, strokePaint)

        RectPoolHolder.get().release(rect)
    }

    /**
     * Holds scale, minScale and the offset, and applies outsetRadius to each corner's scaled value
     * for FloatQuad.convertFrom.
     */
    private class OutsetRadiusFunction(
        private val scale: Float,
        private val minScale: Float,
        private val outset: Float
    ) : (FloatProperty) -> Float {

        override fun invoke(it: FloatProperty): Float {
            return outsetRadius(it.scaleValue(scale), minScale, outset)
        }

    }

    /**
     * Applies insetRadius to each corner's scaled value, so clip corners shrink by the border
     * width.
     */
    private class InsetRadiusFunction(
        private val scale: Float,
        private val minScale: Float,
        private val inset: Float
    ) : (FloatProperty) -> Float {

        override fun invoke(it: FloatProperty): Float {
            return insetRadius(it.scaleValue(scale), minScale, inset)
        }

    }

}
