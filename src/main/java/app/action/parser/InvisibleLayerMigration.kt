package app.action.parser

import app.settings.JsonMap

/**
 * Migration that clears the deprecated "invisible" flag on all layers,
 * including the children of group layers.
 */
object InvisibleLayerMigration {
    private fun clearInvisible(layers: List<JsonMap>?) {
        if (layers == null) return

        for (layer in layers) {
            // A missing flag reads as false, and only true values are rewritten.
            val invisible = JsonValues.getBooleanOrNull(layer, "invisible", false)!!
            if (invisible) layer.putBoolean("invisible", false)

            // Recursion reaches children at any depth.
            if (layer.has("children")) {
                clearInvisible(layer.getList("children"))
            }
        }
    }

    fun migrate(json: JsonMap) {
        val scenes = json.getList("scenes") ?: return
        for (scene in scenes) {
            clearInvisible(scene.getList("layers"))
        }
    }
}
