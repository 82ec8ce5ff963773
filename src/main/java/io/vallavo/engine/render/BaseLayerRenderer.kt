package io.vallavo.engine.render

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import app.layer.Layer
import io.vallavo.engine.play.drawable.ResourceDrawable.DrawableObserver
import io.vallavo.engine.play.drawable.ResourceHost

/**
 * Base class for rendering different types of layers.
 *
 * @property layer Current layer instance.
 * @property scale Scale factor.
 * @property drawableProvider Provider for drawables.
 * @property layerPathBuilder Path builder for the layer.
 */
abstract class BaseLayerRenderer(
    val layer: Layer,
    protected val scale: Float,
    protected val drawableProvider: ResourceHost,
    protected val layerPathBuilder: PathShaper,
    context: Context
) {

    // Delegate rendering to LayerDecorationRenderer:
    private val decorationRenderer =
        LayerDecorationRenderer(layer, scale, drawableProvider, layerPathBuilder, context)

    /**
     * Lazy creation yields one handler per renderer, so every add and remove call passes the same
     * instance.
     */
    protected val resourceCallback: DrawableObserver by lazy {
        ResourceLoadedHandler(this)
    }

    /**
     * Layers with a label are observed so that a change to that resource refreshes the layer.
     */
    init {
        val label = layer.label

        if (null != label) {
            drawableProvider.addObserver(label, resourceCallback)
        }
    }

    protected fun drawStroke(paint: Paint?, canvas: Canvas) =
        decorationRenderer.drawStroke(paint, canvas)

    protected fun drawFill(paint: Paint?, canvas: Canvas) =
        decorationRenderer.drawFill(paint, canvas)

    protected fun drawShadow(paint: Paint?, canvas: Canvas) =
        decorationRenderer.drawShadow(paint, canvas)


    /**
     * Handles resource-loaded events for the renderer.
     * This class triggers layer refreshes when resources are loaded.
     */
    class ResourceLoadedHandler(private val renderer: BaseLayerRenderer) : DrawableObserver {

        // Called when a watched resource changes. Refreshing the layer's observers lets the new
        // image be drawn.
        override fun onChanged() {
            println("onResourceLoaded!!!")
            renderer.layer.refreshObservers()
        }

    }

    /**
     * Draws the layer using the provided canvas and paint.
     *
     * @param canvas Canvas instance for drawing.
     * @param paint Paint instance with style and color info.
     */
    abstract fun draw(canvas: Canvas, paint: Paint?)

    /**
     * Registers the resource callback again for the layer's label, if it has one.
     */
    open fun reloadResource() {
        val label = layer.label

        // Layers without a label register nothing.
        if (null != label) {
            drawableProvider.addObserver(label, resourceCallback)
        }
    }

    /**
     * Applies the current path for the layer.
     *
     * @param path The path to be applied.
     */
    abstract fun applyPath(path: Path)

}
