/*
 * Builds a flat id-to-layer map over a scene's layer tree, descending through children lists, so
 * that migrations can look up layers and their types by id.
 */
package app.action.parser

import app.settings.JsonMap

/**
 * Indexes layers in a scene for migration lookup.
 */
class SceneLayerIndex(scene: JsonMap) {

    private val layersById: MutableMap<String, JsonMap> = mutableMapOf()

    init {
        indexChildren(scene, "layers")
    }

    private fun indexChildren(parent: JsonMap, key: String) {
        val children = parent.getList(key) ?: return
        for (child in children) {
            // A layer without an id is skipped together with its children; a repeated id keeps the
            // last layer seen.
            val childId = child.getString("id") ?: continue

            layersById[childId] = child

            if (child.has("children")) {
                indexChildren(child, "children")
            }
        }
    }

    /**
     * Returns all layers in the scene.
     */
    fun getAllLayers(): Collection<JsonMap> {
        return layersById.values
    }

    fun getLayerById(id: String?): JsonMap? {
        if (id == null) return null
        return layersById[id]
    }

    fun getTypeById(id: String?): String? {
        return getLayerById(id)?.getString("type")
    }
}
