/*
 * Renders container and second-kind shape layers on the BaseLayerRenderer path. The companion
 * picks the path shaper at construction, LayerPathShaper for ovals and ViewPathShaper otherwise.
 * Drawing paints shadow, fill and stroke in that order.
 */
package io.vallavo.engine.render

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import app.layer.Layer
import app.layer.OvalLayer
import io.vallavo.engine.play.drawable.ResourceHost

internal class ShapeLayerView(
    layer: Layer,
    scale: Float, drawableProvider: ResourceHost,
    context: Context
) : BaseLayerRenderer(
    layer,
    scale,
    drawableProvider,
    Factory.create(layer),
    context
) {

    /**
     * This delegates to the chosen shaper with the renderer's scale.
     */
    override fun applyPath(path: Path) =
        layerPathBuilder.shape(path, scale, 0f, false)

    /**
     * The stroke is drawn last so it sits on top of the fill and the shadow.
     */
    override fun draw(canvas: Canvas, paint: Paint?) {
        drawShadow(paint, canvas)
        drawFill(paint, canvas)
        drawStroke(paint, canvas)
    }

    /**
     * This does nothing, so SceneView.refresh leaves these renderers as they are.
     */
    override fun reloadResource() = Unit

    companion object Factory {

        fun create(layer: Layer) =
            if (layer is OvalLayer) LayerPathShaper(layer) else ViewPathShaper(layer)
    }

}
