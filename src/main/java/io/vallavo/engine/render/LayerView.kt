/*
 * Hosts one inner view for a layer and draws the layer's visuals around it. Before the children it
 * draws the ancestors' masks, transforms and clips, then the layer's own shadow, fill and
 * decorations; the highlight comes after them. bind supplies the layer, scale and mask renderers
 * and must come first. Until then dispatchDraw only draws the children, and invalidate, measure
 * and layout leave the inner view alone. onLayersChanged reacts to model changes by redrawing,
 * syncing the inner view's alpha and starting a playable inner view. invalidate requests a new
 * layout whenever the inner view's size no longer matches the layer's pixel size.
 */
package io.vallavo.engine.render

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import android.view.ViewGroup
import app.layer.ContainerLayer
import app.layer.Layer
import io.vallavo.engine.manager.PlayerContext

class LayerView(context: Context) : ViewGroup(context) {

    /**
     * Assigning a view also adds it as a child, so it takes part in measure, layout and
     * dispatchDraw.
     */
    var innerView: View? = null
        set(value) {
            field = value
            addView(value)
        }

    var layer: Layer? = null
    var clipLayer: Boolean = false

    /**
     * While this is null, drawFill paints nothing.
     */
    var fillColor: Int? = null
    private var scale = 1.0f
    private val paint = Paint()
    private val fillPaint by lazy { Paint() }
    private val bitmapRect by lazy { RectF() }
    /**
     * Both of these are set only by bind.
     */
    private var layerRendererMap: Map<String, BaseLayerRenderer>? = null
    private var layerRenderer: LayerDecorationRenderer? = null

    private fun drawContainer(container: ContainerLayer?, canvas: Canvas, paint: Paint) {
        // The recursion reaches the outermost ancestor first. For root, then A, then this layer,
        // root's mask, transform and clip apply before A's.
        container ?: return
        drawContainer(container.parentLayer, canvas, paint)
        drawRenderer(container, canvas)
        RenderUtils.applyLayerTransform(canvas, paint, container, scale)
        RenderUtils.clipLayer(canvas, container, scale)
    }

    private fun drawRenderer(model: Layer, canvas: Canvas) {
        val mask = model.mask ?: return
        // Renderers are keyed by the mask's qualifiedName; with no entry, no mask is applied.
        val renderer = layerRendererMap?.get(mask.qualifiedName) ?: return
        RenderUtils.applyMask(mask, renderer, canvas, scale)
    }

    private fun drawFill(model: Layer, canvas: Canvas) {
        val color = fillColor
        if (color != null) {
            fillPaint.style = Paint.Style.FILL
            fillPaint.color = color
            // computeAlpha combines the layer's opacity with the shared paint that dispatchDraw
            // prepares.
            fillPaint.alpha = RenderUtils.computeAlpha(model.opacityProperty.value, paint)
            canvas.drawRect(
                0f,
                0f,
                model.widthProperty.scaleValue(scale),
                model.heightProperty.scaleValue(scale),
                fillPaint
            )
        }
    }

    private fun drawHighlight(model: Layer, canvas: Canvas) {
        if (model.highlightOpacityProperty.value > 0.0f) {
            RenderUtils.drawHoverOutline(model, scale, canvas)
        }
    }

    private fun drawPreviewImage(model: Layer, canvas: Canvas) {
        // Only a PreviewProvider supplies a preview. A null source rect draws the whole bitmap,
        // stretched to the layer's pixel size.
        val preview = (innerView as? PreviewProvider)?.previewImage
        if (preview != null) {
            bitmapRect.set(
                0f,
                0f,
                model.widthProperty.scaleValue(scale),
                model.heightProperty.scaleValue(scale)
            )
            canvas.drawBitmap(preview, null, bitmapRect, paint)
        }
    }

    /**
     * Only an inner view that is a PlayableView is started; other inner views are left alone.
     */
    private fun startInnerView() {
        (innerView as? PlayableView<*>)?.start()
    }

    private fun syncAlpha() {
        val inner = innerView ?: return
        val model = layer ?: return
        // Overwrites any alpha set elsewhere on the inner view with the layer's effectiveOpacity.
        // This runs on bind and on relevant layer changes.
        inner.alpha = model.effectiveOpacity
    }

    fun bind(
        model: Layer,
        env: PlayerContext,
        layerRendererMap: Map<String, BaseLayerRenderer>
    ) {
        this.layer = model
        // The scale is copied once, so a later scale change in env needs another bind.
        this.scale = env.scale
        this.layerRendererMap = layerRendererMap
        // The decorations are rebuilt on every bind for the new layer and scale, with
        // ViewPathShaper supplying their outline.
        layerRenderer = LayerDecorationRenderer(
            layer = model,
            scale = scale,
            resourceProvider = env.drawableProvider,
            pathBuilder = ViewPathShaper(model),
            context = context
        )
        syncAlpha()
    }

    /**
     * Order matters: ancestors, mask, own transform, shadow, fill, decoration fill and stroke,
     * then the optional clip. Preview and children fall inside that clip, and the highlight is
     * drawn last so it sits on top. save/restore keeps these transforms off the caller's canvas.
     */
    override fun dispatchDraw(canvas: Canvas) {
        val model = layer
        if (canvas != null && model != null) {
            canvas.save()
            // The paint is passed to the transform and decoration steps, so it is reset each frame
            // before they use it.
            paint.reset()
            drawContainer(model.parentLayer, canvas, paint)
            drawRenderer(model, canvas)
            RenderUtils.applyLayerTransform(canvas, paint, model, scale)
            layerRenderer?.drawShadow(paint, canvas)
            drawFill(model, canvas)
            layerRenderer?.drawFill(paint, canvas)
            layerRenderer?.drawStroke(paint, canvas)
            // The clip comes after the decorations, so shadow and stroke may extend past the layer
            // bounds while the preview and the children stay inside.
            if (clipLayer) {
                canvas.clipRect(
                    0f,
                    0f,
                    model.widthProperty.scaleValue(scale),
                    model.heightProperty.scaleValue(scale)
                )
            }
            drawPreviewImage(model, canvas)
            super.dispatchDraw(canvas)
            drawHighlight(model, canvas)
            canvas.restore()
        } else {
            super.dispatchDraw(canvas)
        }
    }

    fun onLayersChanged(modifiedLayerIds: Collection<String>) {
        val model = layer ?: return
        // A change to this layer also starts a playable inner view. A change to an ancestor only
        // redraws and resyncs alpha; descendants are not checked.
        if (modifiedLayerIds.contains(model.qualifiedName)) {
            invalidate()
            syncAlpha()
            startInnerView()
        } else {
            val hasModifiedAncestor = model.ancestors.any { modifiedLayerIds.contains(it.qualifiedName) }
            if (hasModifiedAncestor) {
                syncAlpha()
                invalidate()
            }
        }
    }

    override fun invalidate() {
        // With no layer or no inner view, the method returns before super.invalidate, so nothing
        // is redrawn.
        val model = layer ?: return
        val inner = innerView ?: return
        val targetWidth = model.pixelWidth(scale)
        val targetHeight = model.pixelHeight(scale)

        // A size mismatch triggers a new layout pass, in which onMeasure and onLayout give the
        // inner view the layer's pixel size.
        if (inner.width != targetWidth || inner.height != targetHeight) {
            requestLayout()
        }

        inner.invalidate()
        super.invalidate()
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val inner = innerView ?: return
        val model = layer ?: return
        // The inner view sits at the origin here; dispatchDraw positions it on screen through the
        // canvas transforms.
        inner.layout(0, 0, model.pixelWidth(scale), model.pixelHeight(scale))
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val inner = innerView ?: return
        val model = layer ?: return
        // EXACTLY forces the layer's pixel size whatever the parent's constraints are.
        inner.measure(
            MeasureSpec.makeMeasureSpec(model.pixelWidth(scale), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(model.pixelHeight(scale), MeasureSpec.EXACTLY)
        )
    }
}
