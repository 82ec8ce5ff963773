/*
 * Holds a loaded model's scenes together with device, font and design-size data, and answers
 * lookups over them. Primary scenes drive asset collection, readiness and reset. Secondary scenes
 * are only searched by id and bound to a schedule context. Adding, removing and selecting scenes
 * update an ordered id list and notify the optional TriggerListener, without changing either scene
 * list.
 */
package io.vallavo.core.model

import androidx.annotation.Keep
import app.expression.ast.TriggerListener
import app.layout.DeviceProfile
import app.scene.player.ScheduleSpec
import kotlin.math.min

class PPPieModel(
    val deviceInfo: DeviceProfile,
    private val sceneListener: TriggerListener?,
    val fonts: Map<String, io.vallavo.core.model.FontInfo>
) {

    var initialSceneId: String? = null

    var currentSceneId: String? = null

    var baseModelVersion = 0
    var isDarkCanvas = false
    var designWidth = 0f
    var designHeight = 0f

    val scenes = mutableListOf<Scene>()
    val secondaryScenes = mutableListOf<Scene>()
    val currentScene: Scene
        get() {
            // Falls back from the current id to the initial id, then to the first primary scene,
            // and throws when there are no primary scenes.
            return findScene(currentSceneId)
                ?: findScene(initialSceneId)
                ?: if (scenes.size > 0) scenes[0] else throw IllegalArgumentException("PPPieModel contains no scene.")
        }

    fun selectScene(scene: Scene) {
        sceneListener?.onEnd(scene.sceneId, true, true)
    }

    private val sceneOrder = mutableListOf<String>()

    var activeScene: Scene? = null

    var modelVersion = 0

    fun addScene(scene: Scene, append: Boolean) {
        if (append) {
            sceneOrder.add(scene.sceneId)
        } else {
            sceneOrder.add(0, scene.sceneId)
        }

        sceneListener?.onStart(scene.sceneId, true, append)
    }

    fun onCurrentSceneChanged(sceneId: String?) {
    }

    fun computeScale(screenWidth: Float, screenHeight: Float): Float {
        val scaleX = screenWidth / designWidth
        val scaleY = screenHeight / designHeight
        // Uses the smaller factor so the whole design fits. A 1080x1600 screen over a 360x640
        // design gives 3 and 2.5, so the result is 2.5.
        return min(scaleX, scaleY)
    }

    fun collectAssetIds(): Set<String> {
        val result = HashSet<String>()
        for (scene in scenes) {
            // Covers primary scenes only; the result is the union of image ids and linked ids,
            // with duplicates merged.
            result.addAll(scene.collectImageIds())
        }
        for (scene in scenes) {
            result.addAll(scene.collectLinkedIds())
        }
        return result
    }

    fun collectPrimaryAssetIds(): Set<String> {
        val result = HashSet<String>()
        for (scene in scenes) {
            result.addAll(scene.collectImageIds())
        }
        return result
    }

    fun collectSecondaryAssetIds(): Set<String> {
        val result = HashSet<String>()
        for (scene in scenes) {
            result.addAll(scene.collectLinkedIds())
        }
        return result
    }

    fun findScene(sceneId: String?): Scene? {
        if (sceneId == null) {
            return null
        }

        // Primary scenes are searched first, so they win when the same id also appears in
        // secondaryScenes.
        for (scene in scenes) {
            if (scene.sceneId == sceneId) {
                return scene
            }
        }

        for (scene in secondaryScenes) {
            if (scene.sceneId == sceneId) {
                return scene
            }
        }

        return null
    }

    fun removeScene(scene: Scene) {
        // Read before removal so the listener learns whether the removed scene was last in order;
        // throws when the order is empty.
        val last = sceneOrder.last()
        sceneOrder.remove(scene.sceneId)

        sceneListener?.onStart(scene.sceneId, false, last == scene.sceneId)
    }

    fun setContext(context: ScheduleSpec) {
    }

    fun setupScenes(context: ScheduleSpec) {

        setContext(context)

        scenes.forEach { scene: Scene -> scene.bindContext(context) }
        secondaryScenes.forEach { scene: Scene -> scene.bindContext(context) }
    }

    fun areAllScenesReady(): Boolean {
        // True when there are no primary scenes.
        return scenes.all { it.isCovering() }
    }

    fun resetScenes() {
        for (scene in scenes) {
            scene.reset()
            scene.variables.resetPersistent()
        }
    }

    @Keep
    companion object
}
