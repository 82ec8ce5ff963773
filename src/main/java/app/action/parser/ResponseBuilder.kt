/*
 * Turns behavior JSON into response containers for sensor, drag, pinch, rotate and action
 * triggers, each built from a top-level responses array plus a conditions array of conditional
 * groups. The public read methods add the unconditional responses first, then one conditional
 * group per enabled conditions entry. Each group pairs the conditions parsed from its expressions
 * key with its own responses array. Four parsers created in the constructor share the layer
 * registry, and the font map is passed only to action parsing. Failures are caught per entry or
 * per group and logged at debug level.
 */
package app.action.parser

import app.expression.ast.TriggerObserver
import app.interaction.behavior.ConditionalResponseList
import app.interaction.behavior.Response
import app.interaction.behavior.ResponseList
import app.interaction.effect.ConditionalResponses
import app.interaction.effect.ConditionalSimpleResponses
import app.interaction.effect.SimpleResponse
import app.interaction.effect.ResponseList as SimpleResponseList
import app.range.KeyframeResponse
import app.range.ResponseGroup
import app.settings.JsonMap
import app.variables.VariableEnvironment
import io.vallavo.core.model.FontInfo
import io.vallavo.core.utils.Logger
import ui.animation.AnimationException

/**
 * Builds response lists and their conditional groups from behavior JSON.
 * Disabled entries are skipped; invalid entries are logged and dropped so a single
 * invalid response doesn't abort the whole list.
 */
@Suppress("TooManyFunctions")
class ResponseBuilder(
    layersHolder: LayerRegistry,
    varTable: VariableEnvironment,
    private val fonts: Map<String, FontInfo>,
) {
    /**
     * Created once per builder so every read call reuses the same parsers, all bound to the
     * registry and, except responseParser, to the variable environment.
     */
    private val conditionParser = ConditionParser(layersHolder, varTable)
    private val actionParser = ActionParser(layersHolder, varTable)
    private val chainParser = ChainParser(layersHolder, varTable)
    private val responseParser = ResponseParser(layersHolder)

    /**
     * Collects keyframe responses for sensor triggers; only AnimationException is caught here, so
     * any other exception from chainParser propagates out of the read call.
     */
    private fun parseResponses(json: JsonMap, arrayKey: String, ctx: TriggerObserver): List<KeyframeResponse<*>> {
        val out = mutableListOf<KeyframeResponse<*>>()
        for (sub in JsonValues.getObjectList(json, arrayKey)) {
            if (JsonValues.getBooleanOr(sub, "disabled", false)) continue
            try {
                out.add(chainParser.parseResponse(sub, ctx))
            } catch (e: AnimationException) {
                // The log line includes the whole parent object rather than just the failing
                // entry.
                Logger.debug("Ignoring invalid response: " + e.message + " " + json)
            }
        }
        return out
    }

    /**
     * If parsing the expressions throws, the caller drops the whole group, while failures in
     * single responses only drop those responses.
     */
    private fun buildConditionalChain(json: JsonMap, ctx: TriggerObserver): ConditionalResponses {
        val cond = conditionParser.parseConditions(json, "expressions", ctx)
        return ConditionalResponses(cond).also { cr ->
            parseResponses(json, "responses", ctx).forEach { cr.addResponse(it) }
        }
    }

    /**
     * The drag, pinch and rotate builders differ only in which per-entry parser fills the
     * ConditionalResponseList.
     */
    private fun buildDragChain(json: JsonMap, ctx: TriggerObserver): ConditionalResponseList {
        val cond = conditionParser.parseConditions(json, "expressions", ctx)
        return ConditionalResponseList(cond).also { cr ->
            parseDragResponses(json, "responses", ctx).forEach { cr.addResponse(it) }
        }
    }

    private fun buildPinchChain(json: JsonMap, ctx: TriggerObserver): ConditionalResponseList {
        val cond = conditionParser.parseConditions(json, "expressions", ctx)
        return ConditionalResponseList(cond).also { cr ->
            parsePinchResponses(json, "responses", ctx).forEach { cr.addResponse(it) }
        }
    }

    private fun buildRotateChain(json: JsonMap, ctx: TriggerObserver): ConditionalResponseList {
        val cond = conditionParser.parseConditions(json, "expressions", ctx)
        return ConditionalResponseList(cond).also { cr ->
            parseRotateResponses(json, "responses", ctx).forEach { cr.addResponse(it) }
        }
    }

    /**
     * Action groups use ConditionalSimpleResponses and pass the builder's font map down to each
     * action.
     */
    private fun buildActionChain(json: JsonMap, ctx: TriggerObserver): ConditionalSimpleResponses {
        val cond = conditionParser.parseConditions(json, "expressions", ctx)
        return ConditionalSimpleResponses(cond).also { cr ->
            parseActions(json, "responses", ctx, fonts).forEach { cr.addResponse(it) }
        }
    }

    /**
     * Unconditional drag responses are added before any conditional group. For example, two
     * enabled responses plus one conditions entry with a broken expressions field yield a list
     * with two responses and no conditional group.
     */
    fun readDragResponses(json: JsonMap, ctx: TriggerObserver): ResponseList =
        ResponseList().also { list ->
            parseDragResponses(json, "responses", ctx).forEach { list.addResponse(it) }
            // A disabled conditions entry is skipped without parsing its expressions or its
            // responses.
            for (sub in JsonValues.getObjectList(json, "conditions")) {
                if (JsonValues.getBooleanOr(sub, "disabled", false)) continue
                try {
                    list.addConditionalList(buildDragChain(sub, ctx))
                } catch (e: AnimationException) {
                    Logger.debug("Ignoring invalid conditional drag responses: " + e.message + " " + json)
                }
            }
        }

    /**
     * Same structure as readDragResponses, but entries are parsed as scale-only responses.
     */
    fun readPinchResponses(json: JsonMap, ctx: TriggerObserver): ResponseList =
        ResponseList().also { list ->
            parsePinchResponses(json, "responses", ctx).forEach { list.addResponse(it) }
            for (sub in JsonValues.getObjectList(json, "conditions")) {
                if (JsonValues.getBooleanOr(sub, "disabled", false)) continue
                try {
                    list.addConditionalList(buildPinchChain(sub, ctx))
                } catch (e: AnimationException) {
                    Logger.debug("Ignoring invalid conditional pinch responses: " + e.message + " " + json)
                }
            }
        }

    /**
     * Same structure as readDragResponses, but entries are parsed as rotate-only responses.
     */
    fun readRotateResponses(json: JsonMap, ctx: TriggerObserver): ResponseList =
        ResponseList().also { list ->
            parseRotateResponses(json, "responses", ctx).forEach { list.addResponse(it) }
            for (sub in JsonValues.getObjectList(json, "conditions")) {
                if (JsonValues.getBooleanOr(sub, "disabled", false)) continue
                try {
                    list.addConditionalList(buildRotateChain(sub, ctx))
                } catch (e: AnimationException) {
                    Logger.debug("Ignoring invalid conditional drag responses: " + e.message + " " + json)
                }
            }
        }

    /**
     * The array key is passed in, although both callers use the responses key.
     */
    private fun parseDragResponses(json: JsonMap, arrayKey: String, ctx: TriggerObserver): List<Response> {
        val out = mutableListOf<Response>()
        for (sub in JsonValues.getObjectList(json, arrayKey)) {
            if (JsonValues.getBooleanOr(sub, "disabled", false)) continue
            try {
                // Drag, pinch and rotate entries all go through this one parser, via parse,
                // parseScaleOnly and parseRotateOnly respectively.
                out.add(responseParser.parse(sub, ctx))
            } catch (e: RuntimeException) {
                Logger.debug("Ignoring invalid response: " + e.message + " " + json)
            } catch (e: AnimationException) {
                Logger.debug("Ignoring invalid response: " + e.message + " " + json)
            }
        }
        return out
    }

    /**
     * Public, so callers can parse a scale-only array under any key without the conditions
     * handling.
     */
    fun parsePinchResponses(json: JsonMap, arrayKey: String, ctx: TriggerObserver): List<Response> {
        val out = mutableListOf<Response>()
        for (sub in JsonValues.getObjectList(json, arrayKey)) {
            if (JsonValues.getBooleanOr(sub, "disabled", false)) continue
            try {
                out.add(responseParser.parseScaleOnly(sub, ctx))
            } catch (e: RuntimeException) {
                Logger.debug("Ignoring invalid response: " + e.message + " " + json)
            } catch (e: AnimationException) {
                Logger.debug("Ignoring invalid response: " + e.message + " " + json)
            }
        }
        return out
    }

    /**
     * Public rotate-only counterpart of parsePinchResponses, with the same per-entry skipping and
     * logging.
     */
    fun parseRotateResponses(json: JsonMap, arrayKey: String, ctx: TriggerObserver): List<Response> {
        val out = mutableListOf<Response>()
        for (sub in JsonValues.getObjectList(json, arrayKey)) {
            if (JsonValues.getBooleanOr(sub, "disabled", false)) continue
            try {
                out.add(responseParser.parseRotateOnly(sub, ctx))
            } catch (e: RuntimeException) {
                Logger.debug("Ignoring invalid response: " + e.message + " " + json)
            } catch (e: AnimationException) {
                Logger.debug("Ignoring invalid response: " + e.message + " " + json)
            }
        }
        return out
    }

    /**
     * Both call sites pass the builder's own fonts field as this parameter.
     */
    private fun parseActions(
        json: JsonMap,
        arrayKey: String,
        ctx: TriggerObserver,
        fonts: Map<String, FontInfo>,
    ): List<SimpleResponse> {
        val out = mutableListOf<SimpleResponse>()
        for (sub in JsonValues.getObjectList(json, arrayKey)) {
            if (JsonValues.getBooleanOr(sub, "disabled", false)) continue
            try {
                // Each action is parsed with the trigger context and fonts; a failure drops only
                // this entry and the loop continues.
                out.add(actionParser.parseAction(sub, ctx, fonts))
            } catch (e: RuntimeException) {
                Logger.debug("Ignoring invalid response: " + e.message + " " + json)
            } catch (e: AnimationException) {
                Logger.debug("Ignoring invalid response: " + e.message + " " + json)
            }
        }
        return out
    }

    /**
     * Returns a ResponseGroup of keyframe responses whose conditional groups come from
     * buildConditionalChain.
     */
    fun readSensorResponses(json: JsonMap, ctx: TriggerObserver): ResponseGroup =
        ResponseGroup().also { action ->
            parseResponses(json, "responses", ctx).forEach { action.addResponse(it) }
            for (sub in JsonValues.getObjectList(json, "conditions")) {
                if (JsonValues.getBooleanOr(sub, "disabled", false)) continue
                try {
                    action.addConditional(buildConditionalChain(sub, ctx))
                } catch (e: AnimationException) {
                    Logger.debug("Ignoring invalid conditional chain responses: " + e.message + " " + json)
                }
            }
        }

    /**
     * Action variant that returns the effect ResponseList, imported as SimpleResponseList so it
     * does not clash with the behavior ResponseList.
     */
    fun readResponses(json: JsonMap, ctx: TriggerObserver): SimpleResponseList =
        SimpleResponseList().also { list ->
            parseActions(json, "responses", ctx, fonts).forEach { list.addResponse(it) }
            // Each enabled conditions entry becomes one ConditionalSimpleResponses group, appended
            // after the unconditional actions in file order.
            for (sub in JsonValues.getObjectList(json, "conditions")) {
                if (JsonValues.getBooleanOr(sub, "disabled", false)) continue
                try {
                    list.addConditional(buildActionChain(sub, ctx))
                } catch (e: AnimationException) {
                    Logger.debug("Ignoring invalid conditional responses: " + e.message + " " + json)
                }
            }
        }

}
