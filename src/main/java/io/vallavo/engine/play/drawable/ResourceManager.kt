/*
 * Keeps image drawables for a pie's layers within a fixed byte capacity and draws them scaled into
 * layer rects. start records the pie, creates or updates a drawable for every layer of every
 * scene, and downsamples them to a limit. It then queues full loads for the initial scene's
 * high-priority drawables and waits for them. onSceneSwitch queues the next scene's loads without
 * waiting. Memory in use is the preload cache's base bytes plus the full cache's total size.
 */
package io.vallavo.engine.play.drawable

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.DisplayMetrics
import android.util.Log
import app.layer.ImageLayer
import app.layer.Layer
import app.model.enums.ContentScaleMode
import io.vallavo.core.model.PPPieModel
import io.vallavo.core.model.Scene
import io.vallavo.engine.manager.PieFileProvider
import io.vallavo.engine.util.Gate

class ResourceManager(
    private val capacityBytes: Long,
    private val drawableFactory: DrawableFactory,
    private val displayMetrics: DisplayMetrics
) : ResourceHost {

    private val fullCache = ImageLoadQueue()
    private val preloadCache = DrawableCache()

    /**
     * Reused by every draw call, so its contents hold only until the next draw.
     */
    private val scaledRect = RectF()

    private var pie: PPPieModel? = null
    private var sceneStartTime: Long = 0
    /**
     * Time since the last scene switch, written by setTime and passed by draw to budget drawables.
     */
    private var playbackTime: Long = 0

    init {
        Log.i(TAG, "Initialized with capacity=${capacityBytes / 1024 / 1024} MB")
    }

    /**
     * An existing drawable for the id is updated for this layer and scale rather than recreated. A
     * creation failure is logged and leaves the id absent, so draw returns false for it.
     */
    private fun loadResource(layer: Layer, resourceId: String, scale: Float, fileProvider: PieFileProvider) {
        val drawable = preloadCache.get(resourceId)

        if (drawable == null) {
            try {
                val newDrawable = drawableFactory.create(fileProvider, resourceId, layer, scale)
                preloadCache.add(newDrawable)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to initialize PPDrawable", e)
            }
        } else {
            drawable.updateForLayer(layer, scale)
        }
    }

    private fun collectResourceIds(scene: Scene, pie: PPPieModel): Collection<String> {
        // The linked set drops ids shared between scenes and keeps first-seen order. Referenced
        // scenes that the pie cannot find are skipped.
        val names = linkedSetOf<String>()
        for (sceneId in scene.collectReferencedIds()) {
            val nextScene = pie.findScene(sceneId) ?: continue
            names.addAll(nextScene.collectImageIds())
        }
        return names
    }

    /**
     * Prepare to load image files of the scene and queue image that will be used soon.
     */
    private fun prepareSceneLoads(scene: Scene, pie: PPPieModel): List<Gate> {
        preloadCache.updatePriorities(scene.collectImageIds(), collectResourceIds(scene, pie))

        // Eviction order for this scene.
        val evictionOrder = preloadCache.evictionOrder

        val gates = mutableListOf<Gate>()
        // The eviction list is shared across iterations, so a drawable evicted for one key is not
        // offered again for the next. A key that cannot get room is expired and skipped, and the
        // loop goes on.
        for (key in preloadCache.highPriorityDrawables) {
            if (fullCache.isLoaded(key)) continue
            if (!makeRoom(key, evictionOrder)) {
                Log.w(TAG, "Not enough memory for image ${key.resourceId}")
                key.expire()
                continue
            }
            gates.add(fullCache.requestLoad(key))
        }
        return gates
    }

    private fun logMemory(message: String) {
        Log.d(TAG, "$message pre=${preloadCache.baseBytes / 1024 / 1024}MB " +
                "full=${fullCache.totalSize / 1024 / 1024}MB " +
                "usePercent=${(preloadCache.baseBytes + fullCache.totalSize) * 100 / capacityBytes}%"
        )
    }

    /**
     * Gives the image more space to load.
     * Evicts the drawables given by eviction order if needed.
     *
     * @return false - not enough space after evicting all given drawables.
     * true - success.
     *
     */
    private fun makeRoom(drawable: ResourceDrawable, evictionOrder: MutableList<ResourceDrawable>): Boolean {
        // With capacity 100 MB, 20 MB preloaded and 70 MB fully loaded, a 15 MB image sees 10 MB
        // free. The head of the list is unloaded and the check repeats. The caller's list is
        // consumed in place.
        while (capacityBytes - preloadCache.baseBytes - fullCache.totalSize < drawable.estimatedBytes) {
            if (evictionOrder.isEmpty()) return false
            val evicted = evictionOrder.removeAt(0)
            fullCache.unloadDrawable(evicted)
        }
        return true
    }

    private fun loadAllLayers(pie: PPPieModel, provider: PieFileProvider) {
        val primaryAssetIds = pie.collectPrimaryAssetIds()
        // Drawables whose ids are not primary assets are removed, and their full copies unloaded,
        // before any layer is loaded.
        for (key in preloadCache.keysExcept(primaryAssetIds)) {
            preloadCache.remove(key)?.let { fullCache.unloadDrawable(it) }
        }
        // Portrait pies swap the display axes: with metrics of 1920x1080, a portrait pie targets
        // 1080x1920.
        val isLandscape = !pie.deviceInfo.isPortrait
        val targetWidth = if (isLandscape) displayMetrics.widthPixels else displayMetrics.heightPixels
        val targetHeight = if (isLandscape) displayMetrics.heightPixels else displayMetrics.widthPixels
        val scale = pie.computeScale(targetWidth.toFloat(), targetHeight.toFloat())
        for (scene in pie.scenes) {
            // Image layers load by resourceId. Other layers load by label and are skipped when it
            // is null.
            scene.forEachLayer { layer ->
                when (layer) {
                    is ImageLayer -> loadLayer(this, layer, layer.resourceId, scale, provider)
                    else -> layer.label?.let { loadLayer(this, layer, it, scale, provider) }
                }
            }
        }
    }

    private fun reduceResources(pie: PPPieModel) {
        // With capacity 400 MB and 100 MB preloaded this gives 150 MB, so the limit is 75 MB for a
        // multi-scene pie or 135 MB for a single scene. A non-positive limit expires every
        // drawable instead.
        val maxMemory = (capacityBytes - preloadCache.baseBytes) / 2
        val limit = if (pie.scenes.size > 1) maxMemory / 2 else maxMemory * 9 / 10
        if (limit <= 0) {
            Log.w(TAG, "All memory occupied by preLoad images.")
            preloadCache.expireAll()
            return
        }
        for (scene in pie.scenes) {
            val layerNames = scene.collectImageIds()
            // Each scene's selection is downsampled one candidate at a time. This stops once the
            // selection fits the limit or no candidate with positive estimated bytes remains.
            while (true) {
                val selection = preloadCache.select(layerNames)
                if (selection.size <= limit) break
                val candidate = selection.candidate
                if (candidate == null || candidate.estimatedBytes <= 0) {
                    Log.w(TAG, "Cannot reduce resources more.")
                    break
                }
                Log.d(TAG, "Reducing resource ${candidate.resourceId} ${candidate.estimatedBytes} ${candidate.sampleSize}")
                candidate.downsample()
            }
        }
    }

    override fun onSceneSwitch(nextScene: Scene, switchTime: Long) {
        logMemory("onSceneSwitch")
        // Before start sets a pie, a switch only logs, and sceneStartTime stays unchanged.
        val pie = this.pie ?: return
        // Pending loads are dropped first. The gates from prepareSceneLoads are not awaited, so
        // the switch does not wait for the loads.
        fullCache.clearQueue()
        prepareSceneLoads(nextScene, pie)
        logMemory("New scene images loaded")
        afterLoad()
        // Set last, so playbackTime from later setTime calls counts from this switch.
        sceneStartTime = switchTime
    }

    override fun addObserver(resourceId: String, observer: ResourceDrawable.DrawableObserver) {
        preloadCache.get(resourceId)?.addObserver(observer)
    }

    override fun draw(resourceId: String, canvas: Canvas, rect: RectF, scaleMode: ContentScaleMode, paint: Paint?): Boolean {
        // A missing drawable or an empty rect draws nothing and returns false.
        val drawable = preloadCache.get(resourceId) ?: return false
        if (rect.width() <= 0 || rect.height() <= 0) return false

        // Only budget drawables can return true. fitsBudget also sets a GIF's frame, so it runs
        // before drawing.
        val fitsBudget = if (drawable is BudgetDrawable) {
            drawable.fitsBudget(playbackTime)
        } else {
            false
        }
        // drawable.aspectRatio is compared as a width/height ratio. In FIT, a 200x100 rect and
        // aspect ratio 1 give 50..150 by 0..100. In FILL, the same inputs give 0..200 by
        // -50..150, overflowing the rect.
        val rectAspect = rect.width() / rect.height()
        when (scaleMode) {
            ContentScaleMode.STRETCH -> scaledRect.set(rect)
            ContentScaleMode.FIT -> {
                // A rect wider than the image keeps the full height and pads equally left and
                // right. Otherwise it keeps the full width and pads top and bottom.
                if (rectAspect > drawable.aspectRatio) {
                    val scaledWidth = rect.height() * drawable.aspectRatio
                    val paddingX = (rect.width() - scaledWidth) / 2
                    scaledRect.set(paddingX, 0f, paddingX + scaledWidth, rect.height())
                } else {
                    val scaledHeight = rect.width() / drawable.aspectRatio
                    val paddingY = (rect.height() - scaledHeight) / 2
                    scaledRect.set(0f, paddingY, rect.width(), paddingY + scaledHeight)
                }
                // Boxes are computed from the origin and then shifted to the rect's position.
                scaledRect.offset(rect.left, rect.top)
            }
            ContentScaleMode.FILL -> {
                // FILL extends the axis that would leave a gap past the rect on both sides.
                if (rectAspect > drawable.aspectRatio) {
                    val scaledHeight = rect.width() / drawable.aspectRatio
                    val paddingY = (scaledHeight - rect.height()) / 2
                    scaledRect.set(0f, -paddingY, rect.width(), rect.height() + paddingY)
                } else {
                    val scaledWidth = rect.height() * drawable.aspectRatio
                    val paddingX = (scaledWidth - rect.width()) / 2
                    scaledRect.set(-paddingX, 0f, rect.width() + paddingX, rect.height())
                }
                scaledRect.offset(rect.left, rect.top)
            }
        }
        drawable.draw(canvas, scaledRect, paint)
        return fitsBudget
    }

    override fun removeObserver(resourceId: String, observer: ResourceDrawable.DrawableObserver) {
        preloadCache.get(resourceId)?.removeObserver(observer)
    }

    override fun setTime(time: Long) {
        // Stored relative to the last scene switch: time 5000 after a switch at 3000 gives 2000.
        playbackTime = time - sceneStartTime
    }

    override fun clear() {
        // Only the load queue is cleared. Cached drawables and the pie remain.
        fullCache.clearQueue()
    }

    fun start(pie: PPPieModel, initialScene: Scene, resourceProvider: PieFileProvider) {
        logMemory("onPieStart")
        this.pie = pie
        fullCache.clearQueue()
        loadAllLayers(pie, resourceProvider)
        reduceResources(pie)
        val gates = prepareSceneLoads(initialScene, pie)
        // Unlike onSceneSwitch, start waits on each initial load gate in turn.
        for (gate in gates) {
            gate.await()
        }
        logMemory("initial scene images loaded")
        afterLoad()
    }

    private fun afterLoad() {
    }


    companion object {
        private const val TAG = "k"

        fun loadLayer(manager: ResourceManager, layer: Layer, resourceId: String, scale: Float, provider: PieFileProvider) {
            manager.loadResource(layer, resourceId, scale, provider)
        }
    }
}
