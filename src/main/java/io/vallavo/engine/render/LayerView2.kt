/*
 * Walks the layer tree from the root and draws each kept layer with the renderer stored under its
 * qualifiedName. bind supplies the root, the player context and the renderers, and setTargetLayers
 * sets the filter. draw starts a recursion in which drawLayer handles containers and drawLeaf
 * handles other layers. One Paint is shared down the recursion, and each level saves the canvas
 * and the paint's alpha before its transform and restores both on the way out.
 */
package io.vallavo.engine.render

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import app.layer.ContainerLayer
import app.layer.Layer
import app.layer.ShapeLayer2
import app.layer.TextLayer
import io.vallavo.engine.graphics.CanvasCompat
import io.vallavo.engine.manager.PlayerContext

/**
 * Draws the subtree under rootLayer, limited to the target layers and the ancestors of the first
 * target. It redraws only when a modified id is in targetIds.
 */
class LayerView2(context: Context) : View(context) {

    private var rootLayer: ContainerLayer? = null
    private var env: PlayerContext? = null
    private var renderers: Map<String, BaseLayerRenderer>? = null
    private var layers: List<Layer>? = null
    /**
     * Holds the ancestors of the first target, not the targets themselves; layers holds the
     * targets.
     */
    private var targetLayers: List<ContainerLayer>? = null
    private val targetIds = mutableSetOf<String>()
    private val bounds = RectF()

    private fun drawLayer(layer: ContainerLayer, canvas: Canvas, paint: Paint) {
        val env = this.env ?: return

        var canvasSaveCount = canvas.save()
        // applyLayerTransform receives the paint, so its alpha is saved here and restored before
        // returning.
        val paintAlpha = paint.alpha
        RenderUtils.applyLayerTransform(canvas, paint, layer, env.scale)

        if (shouldDraw(layer, canvas, paint)) {
            val layerSaveCount = canvas.save()
            // A container's own renderer runs only when the container is itself a target. It runs
            // before clipLayer, so that clip limits only the children.
            if (layers?.contains(layer) == true) {
                drawRenderer(layer, canvas, paint)
            }

            RenderUtils.clipLayer(canvas, layer, env.scale)

            var maskedCanvas: Int? = null
            for (child in layer.children2) {
                // targetLayers is non-null here because draw returns unless layers is non-empty,
                // and setTargetLayers sets targetLayers for any non-empty list. Children that are
                // neither targets nor such ancestors are skipped, but a mask among them still
                // applies below.
                if (targetLayers!!.contains(child) || layers!!.contains(child)) {
                    if (child is ContainerLayer) {
                        drawLayer(child, canvas, paint)
                    } else {
                        drawLeaf(canvas, paint, child)
                    }
                }

                // A ShapeLayer2 that is a mask and has a renderer masks the siblings after
                // it, not itself. A newer mask replaces the previous one by restoring to that
                // mask's save.
                if (child is ShapeLayer2) {
                    if (child.isMask) {
                        val renderer = renderers?.get(child.qualifiedName)
                        if (renderer != null) {
                            if (maskedCanvas != null) {
                                canvas.restoreToCount(maskedCanvas)
                            }
                            maskedCanvas = canvas.save()
                            RenderUtils.applyMask(child, renderer, canvas, env.scale)
                        }
                    }
                }
            }

            // Restoring to layerSaveCount drops the clip and any mask saves, so the hover outline
            // is drawn unclipped and unmasked.
            if (layer.highlightOpacityProperty.value > 0f) {
                canvas.restoreToCount(layerSaveCount)
                RenderUtils.drawHoverOutline(layer, env.scale, canvas)
            }
        }

        paint.alpha = paintAlpha
        // This also pops any clip or mask saves still left from the branch above.
        canvas.restoreToCount(canvasSaveCount)
    }

    private fun drawRenderer(layer: Layer, canvas: Canvas, paint: Paint) {
        val renderer = renderers?.get(layer.qualifiedName) ?: return
        renderer.draw(canvas, paint)
    }

    private fun drawLeaf(canvas: Canvas, paint: Paint, layer: Layer) {
        val env = this.env ?: return

        canvas.save()
        val paintAlpha = paint.alpha

        RenderUtils.applyLayerTransform(canvas, paint, layer, env.scale)

        if (shouldDraw(layer, canvas, paint)) {
            drawRenderer(layer, canvas, paint)
            if (layer.highlightOpacityProperty.value > 0f) {
                RenderUtils.drawHoverOutline(layer, env.scale, canvas)
            }
        }

        canvas.restore()
        paint.alpha = paintAlpha
    }

    private fun shouldDraw(layer: Layer, canvas: Canvas, paint: Paint): Boolean {
        // A fully transparent paint after the transform skips the layer and its whole subtree.
        if (paint.alpha == 0) {
            return false
        }

        // Unclipped containers and auto-sized text layers skip the bounds test and are drawn
        // whenever alpha is non-zero.
        if (layer is ContainerLayer && !layer.isClipEnabled) {
            return true
        }

        val env = this.env ?: return false
        if (layer is TextLayer && layer.sizeMode.isAuto()) {
            return true
        }

        // The bounds are the layer's scaled size in its own coordinates, tested against the canvas
        // clip after the transform.
        bounds.set(0f, 0f, layer.widthProperty.scaleValue(env.scale), layer.heightProperty.scaleValue(env.scale))
        return !CanvasCompat.isRectRejected(canvas, bounds)
    }

    private fun hasTargetId(ids: Collection<String>): Boolean {
        return ids.any { targetIds.contains(it) }
    }

    fun bind(
        rootLayer: ContainerLayer,
        env: PlayerContext,
        renderers: Map<String, BaseLayerRenderer>,
    ) {
        this.rootLayer = rootLayer
        this.env = env
        this.renderers = renderers
    }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        if (canvas == null) return
        if (layers.isNullOrEmpty()) return
        val rootLayer = this.rootLayer ?: return

        // A fresh Paint starts each frame at the default alpha of 255.
        val paint = Paint()
        drawLayer(rootLayer, canvas, paint)
    }

    fun onLayersModified(modifiedLayerIds: Collection<String>) {
        // The ids of target masks and ancestor masks are included, so modifying such a mask also
        // redraws the view.
        if (hasTargetId(modifiedLayerIds)) {
            invalidate()
        }
    }

    /**
     * targetIds collects every target and its mask, plus the first target's ancestors and their
     * masks. An empty list clears everything, and draw then paints nothing.
     */
    fun setTargetLayers(layers: List<Layer>) {
        targetIds.clear()
        this.layers = layers

        if (layers.isEmpty()) {
            targetLayers = null
            return
        }

        layers.forEach { layer ->
            targetIds.add(layer.qualifiedName)
            layer.mask?.also { targetIds.add(it.qualifiedName) }
        }

        layers.first().ancestors.forEach { ancestor ->
            targetIds.add(ancestor.qualifiedName)
            ancestor.mask?.also { targetIds.add(it.qualifiedName) }
        }

        // Only the first target's ancestors are kept, so drawLayer reaches other targets only
        // through these containers or through target containers.
        targetLayers = layers.first().ancestors.toList()
    }
}
