/*
 * Turns a Scene's layer tree into one ViewGroup. Drawn layers get renderers in a shared map keyed
 * by qualified name. Video, Lottie, camera and text-input layers are wrapped in LayerView
 * containers, and audio layers are kept as detached views. bind must run first: it stores scene
 * and env, builds views, then asks LayerSplitter to cut the layer order into single container
 * layers and runs of drawn layers. Each run gets a pooled LayerView2 overlay, and children are
 * stacked in segment order. update re-splits on reordering, forwards changed ids to every child
 * and starts matching audio views.
 */
package io.vallavo.engine.render

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import app.layer.AudioElement
import app.layer.CameraLayer
import app.layer.ContainerLayer
import app.layer.ImageLayer
import app.layer.Layer
import app.layer.LottieLayer
import app.layer.ShapeLayer
import app.layer.ShapeLayer2
import app.layer.TextInputElement
import app.layer.TextLayer
import app.layer.VideoLayer
import io.vallavo.core.model.LayerSplitter
import io.vallavo.core.model.Scene
import io.vallavo.engine.manager.PlayerContext
import io.vallavo.engine.util.ObjectPool

internal class SceneView(context: Context) : ViewGroup(context) {

    /**
     * Its create uses scene and env with !!, so overlays can only be acquired after bind has
     * stored both.
     */
    private val overlayPool = ViewPool()
    private val overlays = mutableListOf<LayerView2>()
    /**
     * These views are never added as children, so they are neither measured nor laid out.
     */
    private val nativeViews = mutableMapOf<String, View>()

    private var scene: Scene? = null
    private var env: PlayerContext? = null
    private var layerSplitter: LayerSplitter? = null
    /**
     * This one map is handed to every LayerView and LayerView2. A later layer with the same
     * qualifiedName replaces an earlier entry.
     */
    private val layerRenderers = mutableMapOf<String, BaseLayerRenderer>()
    private val containers = mutableMapOf<String, LayerView>()

    init {
        // The whole group is composited as one hardware layer.
        setLayerType(View.LAYER_TYPE_HARDWARE, null)
    }

    private fun rebuildOverlays() {
        val splitter = layerSplitter ?: return

        // The loop walks backwards so removing a child does not shift the indices still to be
        // visited. Only overlays go back to the pool; containers stay attached and are reordered
        // below.
        for (i in childCount - 1 downTo 0) {
            val child = getChildAt(i)
            if (child is LayerView2) {
                overlayPool.release(child)
                removeView(child)
            }
        }

        // Children end up in segment order: bringChildToFront moves a container already attached
        // to the end, and new overlays are appended. For example, [Run(a,b), Single(video),
        // Run(c)] gives overlay, video container, overlay.
        for (segment in splitter.segments) {
            if (segment is LayerSplitter.SingleLayer) {
                // A container is found only for layers that createViews wrapped; other single
                // segments add nothing.
                val container = containers[segment.layer.qualifiedName]
                if (container != null) {
                    if (container.parent == this) {
                        bringChildToFront(container)
                    } else {
                        addView(container)
                    }
                }

            } else if (segment is LayerSplitter.LayerRun) {
                val view = overlayPool.acquire()
                view.setTargetLayers(segment.layers)
                addView(view)
            }
        }


    }

    private fun addContainer(
        layer: Layer,
        view: View,
        env: PlayerContext,
        clipLayer: Boolean = false,
        fillColor: Int? = null
    ) {
        val container = LayerView(context).apply {
            this.innerView = view
            this.clipLayer = clipLayer
            this.fillColor = fillColor
        }
        // The container is stored under the layer's qualified name, and bind passes those keys to
        // LayerSplitter to choose which layers become single segments.
        container.bind(layer, env, layerRenderers)
        containers[layer.qualifiedName] = container
    }

    private fun createViews(layer: Layer, env: PlayerContext) {
        if (layer is ContainerLayer) {
            // Container layers draw themselves through a ShapeLayerView and then recurse, so
            // nested children get their own renderers or containers.
            layerRenderers[layer.qualifiedName] = ShapeLayerView(
                layer,
                env.scale,
                env.drawableProvider,
                context,
            )
            for (child in layer.children2) {
                createViews(child, env)
            }

        } else if (layer is ShapeLayer) {
            layerRenderers[layer.qualifiedName] = ShapeLayerRenderer(
                layer,
                env.drawableProvider,
                env.scale,
                context
            )

        } else if (layer is ShapeLayer2) {
            layerRenderers[layer.qualifiedName] = ShapeLayerView(
                layer,
                env.scale,
                env.drawableProvider,
                context
            )

        } else if (layer is TextLayer) {
            layerRenderers[layer.qualifiedName] = TextLayerView(
                layer,
                env,
                env.scale,
                env.clock,
                context
            )

        } else if (layer is VideoLayer) {
            val video = VideoLayerView(context).apply {
                bind(layer, env)
            }
            addContainer(layer, video, env)

        } else if (layer is LottieLayer) {
            val lottie = LottieLayerView(context).apply {
                bind(layer, env)
            }
            addContainer(layer, lottie, env)

        } else if (layer is CameraLayer) {
            val camera = CameraTextureView(context).apply {
                bind(layer, env)
            }
            // Only the camera container clips to the layer and fills with black behind the
            // texture.
            addContainer(layer, camera, env, clipLayer = true, fillColor = Color.BLACK)

        } else if (layer is TextInputElement) {
            val input = LayerEditText(context).apply {
                bind(layer, env)
            }
            addContainer(layer, input, env)

        } else if (layer is ImageLayer) {
            layerRenderers[layer.qualifiedName] = ImageLayerRenderer(
                layer,
                env.drawableProvider,
                env.scale,
                context
            )

        } else if (layer is AudioElement) {
            // kept outside the view hierarchy
            val audio = MediaLayerView(context)
            audio.bind(layer, env)
            nativeViews[layer.qualifiedName] = audio
        }
    }

    private fun createOverlays() {
        val env = env ?: return
        val scene = scene ?: return
        val root = scene.rootLayer ?: return
        // This is one overlay more than there are containers; with 2 containers it makes 3.
        repeat(containers.size + 1) {
            val overlay = LayerView2(context)
            overlay.bind(root, env, layerRenderers)
            overlays.add(overlay)
        }
    }

    /**
     * Playable inner views of containers and audio views are reset, and every renderer reloads its
     * resource.
     */
    fun refresh() {
        for (container in containers.values) {
            val child = container.innerView
            if (child is PlayableView<*>) {
                child.reset()
            }
        }

        for (child in nativeViews.values) {
            if (child is PlayableView<*>) {
                child.reset()
            }
        }

        for (renderer in layerRenderers.values) {
            renderer.reloadResource()
        }
    }

    fun bind(scene: Scene, env: PlayerContext) {
        val rootLayer = scene.rootLayer ?: return
        this.scene = scene
        this.env = env
        createViews(rootLayer, env)
        createOverlays()
        // The splitter is built only after createViews has filled containers, so its key set is
        // complete.
        layerSplitter = LayerSplitter(scene, containers.keys)
        rebuildOverlays()
    }

    fun update(modifiedLayerIds: Set<String>, reorderedLayers: Set<Layer>) {
        // The segments are recomputed and children restacked only when something was reordered.
        // Plain modifications reuse the current stacking.
        if (reorderedLayers.isNotEmpty()) {
            layerSplitter?.split()
            rebuildOverlays()
        }

        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child is LayerView2) {
                child.onLayersModified(modifiedLayerIds)
            } else if (child is LayerView) {
                child.onLayersChanged(modifiedLayerIds)
            }
        }

        if (nativeViews.isNotEmpty()) {
            // An audio view is started only when its layer's id is in the modified set.
            for (id in modifiedLayerIds) {
                val child = nativeViews[id] ?: continue
                if (child is PlayableView<*>) {
                    child.start()
                }
            }
        }
    }

    override fun onLayout(
        changed: Boolean, l: Int, t: Int, r: Int, b: Int
    ) {
        for (i in 0 until childCount) {
            // Every child fills the whole view, so overlays and containers share one coordinate
            // space.
            getChildAt(i).layout(0, 0, r - l, b - t)
        }
    }

    override fun onMeasure(
        widthMeasureSpec: Int, heightMeasureSpec: Int
    ) {
        // Before bind, measuring falls back to the default ViewGroup behaviour.
        val env = env ?: return super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val scene = scene ?: return super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val rootLayer = scene.rootLayer ?: return super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // The size comes from the root layer at env.scale and ignores the incoming specs. Children
        // are then measured with the parent's original specs.
        val width = rootLayer.pixelWidth(env.scale)
        val height = rootLayer.pixelHeight(env.scale)
        setMeasuredDimension(width, height)

        for (i in 0 until childCount) {
            getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec)
        }
    }

    private inner class ViewPool : ObjectPool<LayerView2>() {

        override fun create(): LayerView2 {
            val view = LayerView2(context)
            val rootLayer = scene!!.rootLayer!!
            view.bind(rootLayer, env!!, layerRenderers)
            return view
        }

        override fun reset(item: LayerView2) {
            // nothing to reset
        }
    }

}
