/*
 * Turns one JSON response description into a keyframe response object that drives a layer property
 * or a number variable. parseResponse is the public entry point: it reads "type" and hands the
 * same JSON and parent scope to one private builder per type. Each builder follows the same order.
 * It reads the required "id", gets a tracker from the parent scope, resolves its target in the
 * tracker's namespace, builds the response, sets easing from "smoothness", then adds every
 * "mapping" entry. A mapping entry whose parse throws AnimationException is logged and skipped.
 * The layer registry and variable environment given to the constructor are the only shared state,
 * and the builders only read them.
 */
package app.action.parser

import app.action.parser.JsonValues.getObjectList
import app.action.parser.JsonValues.getBooleanOr as getOptionalBooleanWithDefault
import app.action.parser.JsonValues.getFloat as getOptionalFloat
import app.action.parser.JsonValues.getString as getOptionalString
import app.action.parser.JsonValues.getRequiredString
import app.animation.FloatProperty
import app.expression.ast.ResponseScope
import app.layer.ContainerLayer
import app.layer.LayerGeometry
import app.layout.Timing
import app.model.enums.AnimationPreset
import app.model.enums.ColorTarget
import app.model.enums.ResponseType
import app.model.enums.ScaleMode
import app.range.ColorKeyframe
import app.range.ColorResponse
import app.range.DirectionRange
import app.range.FloatKeyframe
import app.range.FloatResponse
import app.range.KeyframeResponse
import app.range.OpacityResponse
import app.range.PointRange
import app.range.PositionResponse
import app.range.RadiusResponse
import app.range.RotationRange
import app.range.RotationResponse
import app.range.ScaleResponse
import app.range.SizeRange
import app.range.SkewResponse
import app.range.VariableResponse
import app.settings.JsonMap
import app.variables.VariableEnvironment
import io.vallavo.core.utils.Logger
import ui.animation.AnimationException

/**
 * layersHolder resolves "layerId" references for every layer-based builder, while varTable is read
 * only by parseSet.
 */
class ChainParser(private val layersHolder: LayerRegistry, private val varTable: VariableEnvironment) {

    /**
     * Builds a ColorResponse for the layer named by "layerId". "colorType" selects the
     * ColorTarget, and a missing, empty or unrecognised name falls back to FILL instead of
     * failing. For example, "FOO" makes valueOf throw IllegalArgumentException and the catch
     * returns FILL.
     */
    private fun parseColor(json: JsonMap, parentCtx: ResponseScope): ColorResponse {

        val id  = json.getRequiredString("id")
        // The tracker must come first, because its namespace scopes the layer lookup on the next
        // line; the same id in two namespaces can reach different layers.
        val tracker = parentCtx.getTracker(id)
        val layer = layersHolder.getLayer(json, "layerId", tracker.namespace)
        val target = json.getOptionalString("colorType", null)?.takeIf { it.isNotEmpty() }?.let { name ->
            try {
                ColorTarget.valueOf(name)
            } catch (ex : IllegalArgumentException) {
                ColorTarget.FILL
            }
        } ?: ColorTarget.FILL

        val response = ColorResponse(layer, target, tracker)
        response.setEasing(parseSmoothness(json))

        // Invalid entries are dropped one by one, so a response keeps its valid keyframes and may
        // end up with none at all, without any error reaching the caller.
        json.getObjectList("mapping").forEach { mappingJson ->
            try {
                response.addEntry(ColorKeyframe.parse(mappingJson))
            } catch (ex: AnimationException) {
                Logger.warn("Ignoring invalid mapping entry", ex)
            }
        }

        return response
    }

    /**
     * Builds a PositionResponse for the layer named by "layerId", with each mapping entry parsed
     * as a PointRange.
     */
    private fun parseMove(json: JsonMap, parentCtx : ResponseScope): PositionResponse {

        val id  = json.getRequiredString("id")

        val tracker = parentCtx.getTracker(id)
        val layer = layersHolder.getLayer(json, "layerId", tracker.namespace)

        val response = PositionResponse(layer, tracker)
        response.setEasing(parseSmoothness(json))

        json.getObjectList("mapping").forEach { mappingJson ->
            try {
                response.addEntry(PointRange.parse(mappingJson, null))
            } catch (ex: AnimationException) {
                Logger.warn("Ignoring invalid mapping entry", ex)
            }
        }

        return response
    }

    /**
     * Builds an OpacityResponse whose mapping entries are FloatKeyframes parsed with the name
     * "opacity". Radius, scroll and set responses pass "radius", "scrollOffset" and "value"
     * instead.
     */
    private fun parseOpacity(json: JsonMap, parentCtx : ResponseScope): OpacityResponse {

        val id  = json.getRequiredString("id")
        val tracker = parentCtx.getTracker(id)
        val layer = layersHolder.getLayer(json, "layerId", tracker.namespace)

        val response = OpacityResponse(layer, tracker)
        response.setEasing(parseSmoothness(json))

        json.getObjectList("mapping").forEach { mappingJson ->
            try {
                response.addEntry(FloatKeyframe.parse(mappingJson, "opacity"))
            } catch (ex: AnimationException) {
                Logger.warn("Ignoring invalid mapping entry", ex)
            }
        }

        return response
    }

    /**
     * Builds a RadiusResponse that drives a chosen subset of the layer's four corner radius
     * properties, with mapping entries parsed as FloatKeyframes under "radius".
     */
    private fun parseRadius(json: JsonMap, parentCtx : ResponseScope): RadiusResponse {

        val id  = json.getRequiredString("id")
        val tracker = parentCtx.getTracker(id)
        val layer = layersHolder.getLayer(json, "layerId", tracker.namespace)

        val properties = mutableListOf<FloatProperty>()
        // Only the presence of "radiusTopLeft" switches to per-corner selection. {"radiusTopLeft":
        // false, "radiusBottomRight": true} drives only the bottom-right corner, and all four
        // flags false leave the list empty. Without "radiusTopLeft", all four corners are driven
        // even if other corner flags are false.
        if (json.has("radiusTopLeft")) {

            if (json.getOptionalBooleanWithDefault("radiusTopLeft", false)) {
                properties.add(layer.radiusTopLeftProperty)
            }

            if (json.getOptionalBooleanWithDefault("radiusTopRight", false)) {
                properties.add(layer.radiusTopRightProperty)
            }

            if (json.getOptionalBooleanWithDefault("radiusBottomRight", false)) {
                properties.add(layer.radiusBottomRightProperty)
            }

            if (json.getOptionalBooleanWithDefault("radiusBottomLeft", false)) {
                properties.add(layer.radiusBottomLeftProperty)
            }


        } else {
            properties.add(layer.radiusTopLeftProperty)
            properties.add(layer.radiusTopRightProperty)
            properties.add(layer.radiusBottomRightProperty)
            properties.add(layer.radiusBottomLeftProperty)
        }

        val response = RadiusResponse(layer, properties, tracker)
        response.setEasing(parseSmoothness(json))

        json.getObjectList("mapping").forEach { mappingJson ->
            try {
                response.addEntry(FloatKeyframe.parse(mappingJson, "radius"))
            } catch (ex: AnimationException) {
                Logger.warn("Ignoring invalid mapping entry", ex)
            }
        }

        return response
    }

    /**
     * The only public method. It chooses the builder from the required "type" field and returns
     * its response typed loosely as KeyframeResponse<*>.
     */
    fun parseResponse(json: JsonMap, parentCtx : ResponseScope): KeyframeResponse<*> {

        val type = ResponseType.parse(json.getRequiredString("type"))
        // Any ResponseType without a branch below reaches else and throws AnimationException
        // naming the type.
        return when (type) {
            ResponseType.MOVE -> parseMove(json, parentCtx)

            ResponseType.SCALE -> parseScale(json, parentCtx)
            ResponseType.SCROLL -> parseScroll(json, parentCtx)
            ResponseType.ROTATE -> parseRotate(json, parentCtx)
            ResponseType.ROTATE_3D -> parseRotate3d(json, parentCtx)
            ResponseType.OPACITY -> parseOpacity(json, parentCtx)
            ResponseType.COLOR -> parseColor(json, parentCtx)
            ResponseType.RADIUS -> parseRadius(json, parentCtx)
            ResponseType.SET -> parseSet(json, parentCtx)

            else -> throw AnimationException("Invalid chain response type : $type")
        }
    }


    /**
     * Builds a RotationResponse from DirectionRange entries. A pivot from LayerGeometry.parsePivot
     * and a "perspectiveDepth" float are applied only when present, and the depth is handed to
     * setRadius.
     */
    private fun parseRotate3d(json: JsonMap, parentCtx : ResponseScope): RotationResponse  {

        val id  = json.getRequiredString("id")
        val tracker = parentCtx.getTracker(id)
        val layer = layersHolder.getLayer(json, "layerId", tracker.namespace)

        val response = RotationResponse(layer, tracker)
        response.setEasing(parseSmoothness(json))

        LayerGeometry.parsePivot(json)?.let {
            response.setPivot(it.point)
        }

        json.getOptionalFloat("perspectiveDepth", null)?.let {
            response.setRadius(it)
        }

        json.getObjectList("mapping").forEach { mapping ->
            try {
                response.addEntry(DirectionRange.parse(mapping))
            } catch (ex: AnimationException) {
                Logger.warn("Ignoring invalid mapping entry", ex)
            }
        }

        return response
    }


    /**
     * Plain rotation uses a FloatResponse with RotationRange entries and reads neither a pivot nor
     * a perspective depth, unlike parseRotate3d.
     */
    private fun parseRotate(json: JsonMap, parentCtx : ResponseScope): FloatResponse {
        val id  = json.getRequiredString("id")
        val tracker = parentCtx.getTracker(id)
        val layer = layersHolder.getLayer(json, "layerId", tracker.namespace)

        val response = FloatResponse(layer, tracker)
        response.setEasing(parseSmoothness(json))

        json.getObjectList("mapping").forEach{ mappingJson ->
            try {
                response.addEntry(RotationRange.parse(mappingJson))
            } catch (ex: AnimationException) {
                Logger.warn("Ignoring invalid mapping entry", ex)
            }
        }

        return response
    }

    /**
     * Builds a ScaleResponse. "scaleType" falls back to SIZE when it is missing, empty or not a
     * ScaleMode name, in the same way colorType falls back to FILL.
     */
    private fun parseScale(json: JsonMap, parentCtx : ResponseScope): ScaleResponse  {

        val id  = json.getRequiredString("id")
        val tracker = parentCtx.getTracker(id)
        val layer = layersHolder.getLayer(json, "layerId", tracker.namespace)
        val scaleType = json.getOptionalString("scaleType", null)?.takeIf { it.isNotEmpty() }?.let { name ->
            try {
                ScaleMode.valueOf(name)
            } catch (ex : IllegalArgumentException) {
                ScaleMode.SIZE
            }
        } ?: ScaleMode.SIZE

        val response = ScaleResponse(layer, scaleType, tracker)
        response.setEasing(parseSmoothness(json))

        // The mode decides which two fields SizeRange reads from each entry: FACTOR reads "scaleX"
        // and "scaleY", and every other mode reads "width" and "height".
        val (param1, param2) = if (scaleType == ScaleMode.FACTOR)
            "scaleX" to "scaleY"
        else
            "width" to "height"

        json.getObjectList("mapping").forEach { mappingJson ->
            try {
                response.addEntry(
                    SizeRange.parse(mappingJson, param1, param2)
                )
            } catch (ex: AnimationException) {
                Logger.warn("Ignoring invalid mapping entry", ex)
            }
        }

        return response
    }

    /**
     * Builds a SkewResponse that drives a container's scroll offset, with mapping entries parsed
     * under "scrollOffset".
     */
    private fun parseScroll(json: JsonMap, parentCtx : ResponseScope): SkewResponse {
        val id  = json.getRequiredString("id")
        val tracker = parentCtx.getTracker(id)
        // as? yields null for any layer that is not a ContainerLayer, and that null becomes an
        // AnimationException before any response is created.
        val containerLayer = layersHolder.getLayer(json, "layerId", tracker.namespace) as? ContainerLayer
            ?: throw AnimationException("Container layer required")
        // A container without a scrollOffsetProperty is rejected here as well, so a returned
        // response always has a property to drive.
        val scrollOffsetProperty = containerLayer.scrollOffsetProperty ?: throw AnimationException("Scroll can't applied to a static container")

        val response = SkewResponse(containerLayer, scrollOffsetProperty, tracker)
        response.setEasing(parseSmoothness(json))

        json.getObjectList("mapping").forEach { mappingJson ->
            try {
                response.addEntry(
                    FloatKeyframe.parse(mappingJson, "scrollOffset")
                )
            } catch (ex: AnimationException) {
                Logger.warn("Ignoring invalid mapping entry", ex)
            }
        }

        return response
    }

    /**
     * Drives a number variable looked up by "varName" in the tracker's namespace instead of a
     * layer. A variable whose isEditable is false is rejected with AnimationException before any
     * mapping is read.
     */
    private fun parseSet(json: JsonMap, parentCtx : ResponseScope): VariableResponse {
        val id  = json.getRequiredString("id")
        val tracker = parentCtx.getTracker(id)
        val varName   = json.getRequiredString("varName")
        val variable  = varTable.getNumberVariable(tracker.namespace, varName)
        if (!variable.isEditable) throw AnimationException("Variable is not writable: ${variable.name}")

        val response = VariableResponse(variable, tracker)
        response.setEasing(parseSmoothness(json))

        json.getObjectList("mapping").forEach { mapping ->
            try {
                response.addEntry(FloatKeyframe.parse(mapping, "value"))
            } catch (ex: AnimationException) {
                Logger.warn("Ignoring invalid mapping entry", ex)
            }
        }

        return response
    }

    companion object {
        /**
         * Maps the optional "smoothness" name to an AnimationPreset and returns the Timing it
         * creates. Missing, empty or unknown names give null, and each builder passes that null
         * straight to setEasing. It sits in the companion because it needs no registry or variable
         * state.
         */
        private fun parseSmoothness(json: JsonMap): Timing? {

            val smoothness = json.getOptionalString("smoothness", null)?.takeIf { it.isNotEmpty() }?.let { name ->
                try {
                    AnimationPreset.valueOf(name)
                } catch (ex : IllegalArgumentException) {
                    null
                }
            }

            return smoothness?.createAnimation()
        }
    }
}
