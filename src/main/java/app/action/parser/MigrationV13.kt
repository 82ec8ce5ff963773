/*
 * Rewrites colour-related interaction data so that text and text-input layers use text colour
 * fields instead of fill fields. For each scene, a SceneLayerIndex built from the layer JSON
 * supplies each referenced layer's type. Interactions are then walked through their conditions,
 * whose expressions and nested responses are visited, and through their top-level responses. Only
 * xid_color responses and PROPERTY conditions on fillColor or fillOpacity are changed, and every
 * edit is made in place.
 */
package app.action.parser

import app.settings.JsonMap
import io.vallavo.core.utils.Logger

/**
 * Migration V13: Update XID color responses and property conditions to use text colors for text/input layers.
 */
object MigrationV13 {

    /**
     * Interaction types whose xid_color responses take the chain path with a from/to mapping;
     * every other type, including null, takes the one-time path.
     */
    private fun isXidColorChain(type: String?): Boolean =
        type == "xid_chain" || type == "xid_sound" || type == "xid_tilt" ||
            type == "xid_compass" || type == "xid_force_touch"

    private fun migrateChainColorResponse(response: JsonMap, index: SceneLayerIndex) {
        val layer = index.getLayerById(response.getString("layerId")) ?: return
        val layerType = layer.getString("type") ?: return

        Logger.debug("[MigrationV13] chain color response ${response.getString("id")}")

        // Unlike the one-time path, the chain path also tags non-text layers, giving them FILL.
        if (layerType == "TEXT" || layerType == "TEXT_INPUT") {
            response.putString("colorType", "TEXT")
        } else {
            response.putString("colorType", "FILL")
        }

        val mapping = response.getList("mapping") ?: return
        for (mappingItem in mapping) {
            val fromJson = mappingItem.getObject("from")
            if (fromJson != null) {
                // An absent fillColor becomes an empty color string, and fillColor itself stays in
                // place, so both keys remain afterwards.
                val fillColor = fromJson.getString("fillColor") ?: ""
                fromJson.putString("color", fillColor)
            }

            val toJson = mappingItem.getObject("to")
            if (toJson != null) {
                val fillColor = toJson.getString("fillColor") ?: ""
                toJson.putString("color", fillColor)
            }
        }
    }

    /**
     * The interaction's type is passed down so that responses nested in conditions choose the same
     * chain or one-time path as top-level ones.
     */
    private fun migrateNestedItems(item: JsonMap, interactionType: String?, index: SceneLayerIndex) {
        item.getList("expressions")?.forEach { expr ->
            migrateExpression(expr, index)
        }
        item.getList("responses")?.forEach { resp ->
            migrateResponse(resp, interactionType, index)
        }
    }

    private fun migrateExpression(expression: JsonMap, index: SceneLayerIndex) {
        expression.getObject("left")?.let { migrateCondition(it, index) }
        expression.getObject("right")?.let { migrateCondition(it, index) }
    }

    private fun migrateCondition(condition: JsonMap, index: SceneLayerIndex) {
        val type = condition.getString("type") ?: return

        // Other condition types, and conditions whose layerId is missing or not found in the
        // scene, are left as they are.
        if (type == "PROPERTY") {
            val layerType = index.getTypeById(condition.getString("layerId"))
            if (layerType == "TEXT" || layerType == "TEXT_INPUT") {
                val propertyName = condition.getString("propertyName")
                if (propertyName == "fillColor") {
                    Logger.debug("[MigrationV13] condition for text color property")
                    condition.putString("propertyName", "textColor")
                } else if (propertyName == "fillOpacity") {
                    Logger.debug("[MigrationV13] condition for text opacity property")
                    condition.putString("propertyName", "textOpacity")
                }
            }
        }
    }

    private fun migrateOneTimeColorResponse(response: JsonMap, index: SceneLayerIndex) {
        val layer = index.getLayerById(response.getString("layerId")) ?: return
        val layerType = layer.getString("type") ?: return

        if (layerType == "TEXT" || layerType == "TEXT_INPUT") {
            Logger.debug("[MigrationV13] one-time color response ${response.getString("id")}")

            // Here the fill keys are renamed rather than copied: a response with fillColor
            // "#FF0000" ends with only textColor "#FF0000", and a missing fillOpacity yields
            // textOpacity "".
            response.putString("textColor", response.getString("fillColor") ?: "")
            response.putString("textOpacity", response.getString("fillOpacity") ?: "")
            response.remove("fillColor")
            response.remove("fillOpacity")
        }
    }

    private fun migrateResponse(response: JsonMap, interactionType: String?, index: SceneLayerIndex) {
        val type = response.getString("type")
        if (type != "xid_color") return

        if (isXidColorChain(interactionType)) {
            migrateChainColorResponse(response, index)
        } else {
            migrateOneTimeColorResponse(response, index)
        }
    }

    /**
     * Migrates interactions in the given JSON by updating XID color responses
     * to write textColor for text/input layers.
     */
    fun migrate(json: JsonMap) {
        val scenes = json.getList("scenes") ?: return
        for (scene in scenes) {
            val sceneIndex = SceneLayerIndex(scene)
            val interactions = scene.getList("interactions") ?: continue
            for (interaction in interactions) {
                // Interactions without a type are skipped entirely, including their conditions.
                val type = interaction.getString("type") ?: continue

                interaction.getList("conditions")?.forEach { condition ->
                    migrateNestedItems(condition, type, sceneIndex)
                }

                // Interactions that lack a responses list still had their conditions migrated
                // above.
                val responses = interaction.getList("responses") ?: continue
                for (response in responses) {
                    migrateResponse(response, type, sceneIndex)
                }
            }
        }
    }
}
