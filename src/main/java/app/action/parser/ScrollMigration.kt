/*
 * Moves scroll behaviour out of interactions and into layer and response properties, one scene at
 * a time. xid_scroll and xid_page interactions become scrollType and scrollDirection on their
 * target layer and are then removed. Next, xid_scroll responses have scrollX or scrollY replaced
 * by a single scrollOffset chosen by that layer's direction. Finally, xid_chain interactions
 * naming scrollX or scrollY are renamed to scrollOffset. All changes are made in place on the
 * JSON.
 */
package app.action.parser

import app.settings.JsonMap

/**
 * Migrates scroll interactions to layer properties.
 */
object ScrollMigration {
    private fun findLayerById(scene: JsonMap, layerId: String?): JsonMap? {
        if (layerId == null) return null
        return findLayerRecursive(scene, "layers", layerId)
    }

    /**
     * Depth-first search that returns the first layer with a matching id, checking each layer
     * before its children; a null or empty id finds nothing.
     */
    private fun findLayerRecursive(container: JsonMap, key: String, layerId: String?): JsonMap? {
        if (layerId == null || layerId.isEmpty()) return null
        val children = JsonValues.getObjectList(container, key)
        for (child in children) {
            if (layerId == JsonValues.getString(child, "id", null)) {
                return child
            }
            if (child.has("children")) {
                val found = findLayerRecursive(child, "children", layerId)
                if (found != null) return found
            }
        }
        return null
    }

    private fun normalizeScrollProperties(scene: JsonMap) {
        val interactions = JsonValues.getObjectList(scene, "interactions")
        for (interaction in interactions) {
            if ("xid_chain" != interaction.getString("type")) continue

            val propertyName = interaction.getString("propertyName")
            if ("scrollX" != propertyName && "scrollY" != propertyName) continue

            interaction.putString("propertyName", "scrollOffset")
        }
    }

    private fun convertScrollInteractions(scene: JsonMap) {
        val interactions = scene.getList("interactions")
        val remaining = ArrayList<JsonMap>()

        if (interactions != null) {
            for (interaction in interactions) {
                val type = JsonValues.getString(interaction, "type", null)
                // Both types are dropped from the list even when their target layer is not found;
                // xid_page gives scrollType PAGING, xid_scroll gives SCROLL, and a missing
                // direction defaults to VERTICAL.
                if ("xid_scroll" == type || "xid_page" == type) {
                    val targetLayerId = JsonValues.getString(interaction, "layerId", null)
                    val layer = findLayerById(scene, targetLayerId)
                    if (layer != null) {
                        layer.putString("scrollType", if ("xid_page" == type) "PAGING" else "SCROLL")
                        layer.putString("scrollDirection", JsonValues.getStringOr(interaction, "direction", "VERTICAL"))
                    }
                } else {
                    remaining.add(interaction)
                }
            }
        }

        // The list is written back even when the scene had no interactions, which leaves an empty
        // interactions list.
        scene.putList("interactions", remaining)
    }

    /**
     * A direction other than VERTICAL or HORIZONTAL, including null from an unknown layer, writes
     * no scrollOffset, but scrollX and scrollY are still removed.
     */
    private fun applyScrollOffset(item: JsonMap?, direction: String?) {
        if (item == null) return

        // For example, with direction VERTICAL, an item holding scrollX 10 and scrollY 40 ends
        // with only scrollOffset 40.
        if ("VERTICAL" == direction) {
            val scrollYValue = JsonValues.getFloat(item, "scrollY", null)!!
            item.putNumber("scrollOffset", scrollYValue.toDouble())
        } else if ("HORIZONTAL" == direction) {
            val scrollXValue = JsonValues.getFloat(item, "scrollX", null)!!
            item.putNumber("scrollOffset", scrollXValue.toDouble())
        }

        item.remove("scrollX")
        item.remove("scrollY")
    }

    private fun migrateScrollResponses(scene: JsonMap) {
        // This runs after conversion, so the removed xid_scroll and xid_page interactions are no
        // longer walked here.
        val interactions = JsonValues.getObjectList(scene, "interactions")
        for (interaction in interactions) {
            val responses = JsonValues.getObjectList(interaction, "responses")
            for (response in responses) {
                if ("xid_scroll" != JsonValues.getString(response, "type", null)) continue

                val layerId = JsonValues.getString(response, "layerId", null)
                val layer = findLayerById(scene, layerId)
                val direction = if (layer != null) {
                    JsonValues.getString(layer, "scrollDirection", null)
                } else {
                    null
                }

                // Responses with a mapping convert each from and to entry; otherwise the response
                // itself holds the scroll values.
                if (response.has("mapping")) {
                    val mappings = JsonValues.getObjectList(response, "mapping")
                    for (mapping in mappings) {
                        applyScrollOffset(mapping.getObject("from"), direction)
                        applyScrollOffset(mapping.getObject("to"), direction)
                    }
                } else {
                    applyScrollOffset(response, direction)
                }
            }
        }
    }

    private fun migrateScene(scene: JsonMap) {
        // Conversion must come first because it writes the scrollDirection that
        // migrateScrollResponses reads back from the layer.
        convertScrollInteractions(scene)
        migrateScrollResponses(scene)
        normalizeScrollProperties(scene)
    }

    /**
     * Migrate scrollX/scrollY to scrollOffset for scroll and chain interactions
     */
    fun migrate(json: JsonMap) {
        val scenes = json.getList("scenes") ?: return
        for (scene in scenes) {
            migrateScene(scene)
        }
    }
}
