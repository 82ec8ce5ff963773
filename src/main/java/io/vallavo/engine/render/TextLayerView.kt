/*
 * Draws a text layer on a canvas. The base renderer's shadow, fill and stroke go first, then a
 * StaticLayout rebuilt on each draw is clipped to the layer's inner box and shifted by the
 * alignment offsets. For auto-size layers the measured layout size is written back to the model
 * while drawing, in unscaled units.
 */
package io.vallavo.engine.render

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.text.Layout
import android.text.StaticLayout

import app.layer.TextLayer
import app.model.enums.HorizontalAlign
import app.model.enums.VerticalAlign
import app.scene.player.Timeline

import io.vallavo.engine.graphics.StaticLayoutFactory
import io.vallavo.engine.manager.PlayerContext

class TextLayerView(
    private val model: TextLayer,
    private val env: PlayerContext,
    scale: Float,
    private val clock: Timeline,
    context: Context,
) : BaseLayerRenderer(model, scale, env.drawableProvider, ViewPathShaper(model), context) {
    /**
     * The shape and resources need no updates for text, so both hooks do nothing.
     */
    override fun applyPath(path: Path) = Unit

    override fun reloadResource() = Unit

    private val clipRect = RectF()
    private val fillPaint = Paint().apply { style = Paint.Style.FILL }
    private val strokePaint = Paint().apply { style = Paint.Style.STROKE }
    /**
     * Rebuilt by prepareLayout on every draw and read by computeOffsetY for the line count and
     * spacing.
     */
    private var layout: StaticLayout? = null

    override fun draw(
        canvas: Canvas,
        paint: Paint?,
    ) {
        // Shadow, fill and stroke are drawn first, so the text sits on top.
        drawShadow(paint, canvas)
        drawFill(paint, canvas)
        drawStroke(paint, canvas)

        // Must run before the offsets are computed, since computeOffsetY reads the new layout.
        prepareLayout(paint)

        // save and restore keep the clip and translation from reaching later drawing on the
        // canvas.
        canvas.save()
        clipToBounds(canvas)
        canvas.translate(computeOffsetX(), computeOffsetY())
        layout?.draw(canvas)
        canvas.restore()
    }

    @Suppress("CyclomaticComplexMethod")
    private fun computeOffsetX(): Float {
        // Works in unscaled units: tracking 10 at font size 20 gives 2, of which half is applied.
        // CENTER uses half the scaled width and ignores padding and tracking.
        val letterSpacing = 0.01f * (model.style.letterSpacing ?: 0f) * (model.style.fontSize ?: 0f)
        return when (model.style.textAlign) {
            HorizontalAlign.CENTER -> model.widthProperty.scaleValue(scale) * 0.5f
            HorizontalAlign.RIGHT ->
                (
                    (model.widthProperty.liveValue - model.getInsideBorderWidth() - model.paddingRight + letterSpacing * 0.5f) * scale
                    )

            else -> ((model.getInsideBorderWidth() + model.paddingLeft - letterSpacing * 0.5f)) * scale
        }
    }

    private fun prepareLayout(paint: Paint?) {
        val style = model.style
        val textPaint = RenderUtils.createTextPaint(model, scale, env.fontProvider, paint)
        val textHeight = -textPaint.ascent() + textPaint.descent()
        // Requires a scaled font size and a line height; either being null throws here.
        val scaledFontSize = style.getScaledFontSize(scale)!!
        val lineHeightMultiplier = style.lineHeight!!
        // Extra space per line so each line takes font size times line height. For example, font
        // size 20, ascent plus descent 23 and multiplier 1.5 give (20 - 23) + 10 = 7 px.
        val lineHeightAdjustment = (scaledFontSize - textHeight) +
            scaledFontSize * (lineHeightMultiplier - 1)

        val text = style.text ?: ""
        // When the width is not auto, text wraps at the inner width, clamped at 0. Otherwise the width is the
        // widest line, so only explicit newlines break lines.
        val safeWidth =
            if (model.sizeMode.isNotAutoWidth()) {
                val maxWidth =
                    model.widthProperty.scaleValue(scale) -
                        model.getInsideBorderWidth(scale) * 2 -
                        (model.paddingLeft + model.paddingRight) * scale
                if (maxWidth < 0.0f) 0.0f else maxWidth
            } else {
                text
                    .split("\n")
                    .map { textPaint.measureText(it) }
                    .maxOrNull() ?: 0.0f
            }

        layout =
            StaticLayoutFactory.createStaticLayout(
                text = text,
                textPaint = textPaint,
                width = safeWidth,
                alignment = Layout.Alignment.ALIGN_NORMAL,
                lineSpacingAdd = lineHeightAdjustment,
                lineSpacingMultiplier = 1f,
                includePad = false,
            )

        // When the size is auto, the measured size is written back to the layer in unscaled units.
        if (model.sizeMode.isAuto()) {
            val measuredWidth = layout?.width?.toFloat() ?: 0.0f
            val measuredHeight = layout?.height?.toFloat() ?: 0.0f
            model.updateAutoSize(measuredWidth / scale, measuredHeight / scale, clock.elapsed)
        }
    }

    /**
     * Uses the same inset as the padding set in LayerEditText: stroke plus scaled padding on each
     * side.
     */
    private fun clipToBounds(canvas: Canvas) {
        val strokeWidth = model.getInsideBorderWidth(scale)
        val clipLeft = strokeWidth + model.paddingLeft * scale
        val clipTop = strokeWidth + model.paddingTop * scale
        val clipRight = model.widthProperty.scaleValue(scale) - strokeWidth - model.paddingRight * scale
        val clipBottom = model.heightProperty.scaleValue(scale) - strokeWidth - model.paddingBottom * scale
        clipRect.set(clipLeft, clipTop, clipRight, clipBottom)
        canvas.clipRect(clipRect)
    }

    @Suppress("CyclomaticComplexMethod")
    private fun computeOffsetY(): Float {
        val currentLayout = layout ?: return 0f
        val style = model.style
        val fontSize = style.getScaledFontSize(scale) ?: return 0f
        val lineHeight = style.lineHeight ?: return 0f
        // Estimated text block height from font size and line height. For example, 20 px × 1.5 × 3
        // lines gives 90 px.
        val layoutHeight = (fontSize * lineHeight) * currentLayout.lineCount
        // Half the added spacing, so the extra leading is split around each line rather than all
        // falling below it.
        val spacingOffset = currentLayout.spacingAdd * 0.5f
        val verticalAlign = style.verticalAlign ?: VerticalAlign.TOP
        val paddingStart = (model.paddingTop * scale)
        val paddingEnd = (model.paddingBottom * scale)
        val strokeWidth = model.getInsideBorderWidth(scale)

        return when (verticalAlign) {
            VerticalAlign.TOP -> spacingOffset + strokeWidth + paddingStart
            VerticalAlign.MIDDLE ->
                (model.heightProperty.scaleValue(scale) - paddingStart - paddingEnd - layoutHeight) * 0.5f +
                    spacingOffset + paddingStart
            // Places the bottom of the text block above the bottom padding and stroke.
            VerticalAlign.BOTTOM -> model.heightProperty.scaleValue(scale) - layoutHeight + spacingOffset - strokeWidth - paddingEnd
        }
    }
}
