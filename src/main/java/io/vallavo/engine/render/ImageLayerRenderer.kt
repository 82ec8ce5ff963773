/*
 * Renders an image layer. Each draw recomputes its bounds from the scaled width and height, then
 * draws the shadow, clips to rounded corners when a radius is set, draws the image resource
 * stretched over the bounds, and finally draws the border. The canvas save and restore surround
 * only the shadow, clip and image, so the border is drawn outside the corner clip. The init block
 * also observes the image's resourceId, in addition to any label the base class observes.
 */
package io.vallavo.engine.render

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import app.layer.ImageLayer
import app.layout.FloatQuad
import app.model.enums.ContentScaleMode
import io.vallavo.engine.play.drawable.ResourceHost

internal class ImageLayerRenderer(
    private val imageLayer: ImageLayer,
    drawableProvider: ResourceHost,
    scale: Float,
    context: Context
) : BaseLayerRenderer(
    imageLayer,
    scale, drawableProvider,
    ViewPathShaper(imageLayer),
    context
) {

    private val bounds = RectF()
    private var clipPath = Path()
    private val cornerHelper = FloatQuad()

    init {
        drawableProvider.addObserver(imageLayer.resourceId, resourceCallback)
        updateBounds()
    }

    private fun updateBounds() {
        bounds.set(
            0F, 0F,
            imageLayer.widthProperty.scaleValue(scale),
            imageLayer.heightProperty.scaleValue(scale)
        )
    }

    override fun applyPath(path: Path) {
        // Do nothing
    }

    override fun draw(canvas: Canvas, paint: Paint?) {
        updateBounds()

        canvas.save()

        drawShadow(paint, canvas)

        // Each corner's radius is its scaled value times minScale, so a scaled corner of 8 with
        // minScale 0.5 clips with radius 4.
        if (imageLayer.radiusProperty.liveValue > 0) {
            val minScale = imageLayer.minScale
            cornerHelper.convertFrom(imageLayer.cornerProperties) {
                it.scaleValue(scale) * minScale
            }

            clipPath.reset()
            clipPath.addRoundRect(bounds, cornerHelper.fillBuffer(), Path.Direction.CW)
            canvas.clipPath(clipPath)
        }

        // A null paint leaves anti-aliasing unset and is passed on as null.
        paint?.isAntiAlias = true

        if (drawableProvider.draw(
                imageLayer.resourceId,
                canvas,
                bounds,
                ContentScaleMode.STRETCH,
                paint
            )
        ) {
            imageLayer.refreshObservers()
        }

        canvas.restore()
        drawStroke(paint, canvas)
    }

    override fun reloadResource() {
        drawableProvider.removeObserver(imageLayer.resourceId, resourceCallback)
    }

}
