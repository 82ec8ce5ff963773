package app.action.parser

import app.settings.JsonMap
import io.vallavo.core.utils.Logger

/**
 * Migration V12: Move text layer colors from fillColor/fillOpacity to textColor/textOpacity.
 */
object MigrationV12 {

    private fun migrateTextLayer(layer: JsonMap) {
        if (layer.getString("type") == "TEXT") {
            Logger.debug("[MigrationV12] Text Layer color")
            // The fill is reset to white only when a fillColor existed, after its value has moved
            // to textColor.
            layer.getString("fillColor")?.let { fillColor ->
                layer.putString("textColor", fillColor)
                layer.putString("fillColor", "#FFFFFF")
            }
            // The opacity moves the same way, and the fill opacity becomes "0".
            layer.getString("fillOpacity")?.let { fillOpacity ->
                layer.putString("textOpacity", fillOpacity)
                layer.putString("fillOpacity", "0")
            }
        }
    }

    /**
     * Migrates scenes in the given JSON by moving text layer colors.
     */
    fun migrate(json: JsonMap) {
        val scenes = json.getList("scenes") ?: return
        for (scene in scenes) {
            // Only layers reachable through id-bearing ancestors are visited.
            val sceneIndex = SceneLayerIndex(scene)
            for (layer in sceneIndex.getAllLayers()) {
                migrateTextLayer(layer)
            }
        }
    }
}
