/*
 * Builds gesture responses from JSON objects that carry "type", "id" and "layerId". Each builder
 * first gets a tracker from the scope by "id", resolves the layer in that tracker's namespace, and
 * then configures the behavior from optional fields. parse dispatches ROTATE, SCALE and MOVE,
 * while parseScaleOnly and parseRotateOnly each accept one type and route it to builders other
 * than the ones parse uses for that type. Any other type raises AnimationException.
 */
package app.action.parser

import app.expression.ast.ResponseScope
import app.interaction.behavior.DragBehavior
import app.interaction.behavior.DragResponse
import app.interaction.behavior.RotateBehavior
import app.interaction.behavior.Response
import app.interaction.behavior.ScaleBehavior
import app.interaction.behavior.ScaleResponse
import app.layer.Layer
import app.model.enums.PanDirection
import app.model.enums.ResponseType
import app.settings.JsonMap
import ui.animation.AnimationException

internal class ResponseParser(private val layersHolder: LayerRegistry) {
    companion object {
        /**
         * Gives a free-direction DragBehavior with a null tracker, built without any JSON or
         * registry lookup.
         */
        fun createLayerResponse(layer: Layer): Response {
            return DragBehavior(layer, PanDirection.FREE, null)
        }
    }

    private fun parseMove(json: JsonMap, scope: ResponseScope): DragBehavior {
        val responseInfo = scope.getTracker(JsonValues.getRequiredString(json, "id"))
        val layer = layersHolder.getLayer(json, "layerId", responseInfo.namespace)
        // An absent, empty or unknown direction falls back to FREE instead of throwing.
        val direction = JsonValues.getString(json, "direction", null)
            ?.takeIf { it.isNotEmpty() }
            ?.let { runCatching { PanDirection.valueOf(it) }.getOrNull() }
            ?: PanDirection.FREE
        val dragBehavior = DragBehavior(layer, direction, responseInfo)
        // "ratio" is a percentage: 50 gives a speed of 0.5, and an absent ratio gives 1.
        dragBehavior.setSpeed(JsonValues.getFloat(json, "ratio", 100f)!! / 100f)
        // CUSTOM sets both axis ranges and NONE changes nothing. PARENT, the default, and any
        // other value set limitToParent instead.
        when (JsonValues.getString(json, "limitType", "PARENT")) {
            "CUSTOM" -> {
                // Both axis limits come from min and max field pairs.
                dragBehavior.setXLimit(JsonValues.getRange(json, "minX", "maxX"))
                dragBehavior.setYLimit(JsonValues.getRange(json, "minY", "maxY"))
            }

            "NONE" -> {}
            else -> dragBehavior.setLimitToParent(true)
        }
        return dragBehavior
    }

    private fun parseRotate(
        json: JsonMap, scope: ResponseScope
    ): ScaleResponse {
        // Builds a ScaleResponse from only the layer and tracker; no other field is read.
        val responseInfo = scope.getTracker(JsonValues.getRequiredString(json, "id"))
        val layer = layersHolder.getLayer(json, "layerId", responseInfo.namespace)
        return ScaleResponse(layer, responseInfo)
    }

    private fun parseScale(
        json: JsonMap, scope: ResponseScope
    ): DragResponse {
        val context = scope.getTracker(JsonValues.getRequiredString(json, "id"))
        val layer: Layer = layersHolder.getLayer(json, "layerId", context.namespace)
        // Unlike parseMove, the direction here is required and must name a DragResponse.Direction,
        // and the pivot is derived from it.
        val direction = JsonValues.getString(json, "direction", null)
            ?.takeIf { it.isNotEmpty() }
            ?.let { runCatching { DragResponse.Direction.valueOf(it) }.getOrNull() }
            ?: throw AnimationException("Json object doesn't have the field: direction")
        // For example, a ratio of 150 gives 1.5, and an absent ratio gives 1.
        val ratio = JsonValues.getFloatOr(json, "ratio", 100f) / 100f
        val dragResponse = DragResponse(layer, ratio, direction, direction.pivot(), context)
        dragResponse.setWidthRange(JsonValues.getRange(json, "minWidth", "maxWidth"))
        dragResponse.setHeightRange(JsonValues.getRange(json, "minHeight", "maxHeight"))
        return dragResponse
    }

    private fun parseFree(
        json: JsonMap, scope: ResponseScope
    ): ScaleBehavior {
        val context = scope.getTracker(JsonValues.getRequiredString(json, "id"))
        val layer: Layer = layersHolder.getLayer(json, "layerId", context.namespace)
        // The direction is required here and uses PanDirection, not DragResponse.Direction.
        val direction = JsonValues.getString(json, "direction", null)
            ?.takeIf { it.isNotEmpty() }
            ?.let { runCatching { PanDirection.valueOf(it) }.getOrNull() }
            ?: throw AnimationException("Json object doesn't have the field: direction")
        val freeResponse = ScaleBehavior(layer, direction, context)
        freeResponse.setWidthLimit(JsonValues.getRange(json, "minWidth", "maxWidth"))
        freeResponse.setHeightLimit(JsonValues.getRange(json, "minHeight", "maxHeight"))
        // Enabled only when pivotType is "AUTO", and an absent field counts as "AUTO"; any other
        // value disables it.
        freeResponse.setEnabled(JsonValues.getString(json, "pivotType", "AUTO") == "AUTO")
        return freeResponse
    }

    private fun parseRotation(json: JsonMap, scope: ResponseScope): RotateBehavior {
        val context = scope.getTracker(JsonValues.getRequiredString(json, "id"))
        val layer = layersHolder.getLayer(json, "layerId", context.namespace)
        val rotateResponse = RotateBehavior(layer, context)
        // Same pivotType rule as parseFree: an absent field or "AUTO" enables, and anything else
        // disables.
        rotateResponse.setEnabled(JsonValues.getString(json, "pivotType", "AUTO") == "AUTO")
        return rotateResponse
    }

    fun parse(json: JsonMap, parentCtx: ResponseScope): Response {
        // ROTATE goes to parseRotate and SCALE to parseScale; parseRotateOnly and parseScaleOnly
        // route the same types to parseRotation and parseFree.
        val type = ResponseType.parse(JsonValues.getRequiredString(json, "type"))
        return when (type) {
            ResponseType.ROTATE -> parseRotate(json, parentCtx)
            ResponseType.SCALE -> parseScale(json, parentCtx)
            ResponseType.MOVE -> parseMove(json, parentCtx)
            else -> throw AnimationException("Illegal response type: $type")
        }
    }

    fun parseScaleOnly(json: JsonMap, parentCtx: ResponseScope): Response {
        val type = ResponseType.parse(JsonValues.getRequiredString(json, "type"))
        return when (type) {
            // This path accepts only SCALE and builds it with parseFree.
            ResponseType.SCALE -> parseFree(json, parentCtx)
            else -> throw AnimationException("Illegal response type: $type")
        }
    }

    fun parseRotateOnly(json: JsonMap, parentCtx: ResponseScope): Response {
        val type = ResponseType.parse(JsonValues.getRequiredString(json, "type"))
        return when (type) {
            // This path accepts only ROTATE and builds it with parseRotation.
            ResponseType.ROTATE -> parseRotation(json, parentCtx)
            else -> throw AnimationException("Illegal response type: $type")
        }
    }
}
