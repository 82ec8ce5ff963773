/*
 * Turns one JSON action description into a runnable response or effect object for an interactive
 * layer scene. parseAction reads the "type" field and hands the JSON to one private parser per
 * response kind. Each parser first derives a child scope from the caller's ResponseScope using the
 * action's "id". It then finds its target layer or variable in that scope's namespace and reads
 * enum-valued fields with a forgiving or strict fallback. Numeric and text fields become
 * Expression objects bound to the shared LayerRegistry and VariableEnvironment. The shared helpers
 * parseDelay, parseTiming and parseRepeat add the delay, timing and optional repetition that most
 * effects are given after construction.
 */
package app.action.parser

import ui.animation.AnimationException
import app.expression.ExpressionParser
import app.expression.ast.ErrorObserver
import app.expression.ast.Expression
import app.expression.ast.NumberExpr
import app.expression.ast.ResponseScope
import app.expression.ast.StringExpr
import app.input.touch.SpeakAction
import app.input.touch.SpeechAction
import app.input.touch.StopSpeechAction
import app.input.touch.VoiceAction
import app.input.touch.VoiceEnd
import app.input.touch.VoiceStart
import app.interaction.effect.ActionEffect
import app.interaction.effect.ActionResponse
import app.interaction.effect.BlurEffect
import app.interaction.effect.BorderEffect
import app.interaction.effect.CommandEffect
import app.interaction.effect.CommandTickEffect
import app.interaction.effect.ConstraintEffect
import app.interaction.effect.DefaultResponseFactory
import app.interaction.effect.DelayedMessageResponse
import app.interaction.effect.DirectionalEffect
import app.interaction.effect.DualPropertyEffect
import app.interaction.effect.EmptyEffect
import app.interaction.effect.EventEffect
import app.interaction.effect.JumpEffect
import app.interaction.effect.MessageBusResponse
import app.interaction.effect.PropertyBindingEffect
import app.interaction.effect.RadiusEffect
import app.interaction.effect.ResponseFactory
import app.interaction.effect.ScrollEffect
import app.interaction.effect.SeekEffect
import app.interaction.effect.ShadowResponse
import app.interaction.effect.SimpleResponse
import app.interaction.effect.SinglePropertyEffect
import app.interaction.effect.SpeedEffect
import app.interaction.effect.StyleEffect
import app.interaction.effect.TextInputEffect
import app.interaction.effect.TextResponse
import app.interaction.effect.ToggleEffect
import app.interaction.effect.UrlEffect
import app.interaction.effect.VariableEffect
import app.interaction.effect.VariableUpdateResponse
import app.interaction.effect.VibrateResponse
import app.interaction.effect.VisibilityEffect
import app.layer.BlurLayer
import app.layer.CameraLayer
import app.layer.ContainerLayer
import app.layer.Layer
import app.layer.LayerGeometry
import app.layer.MediaElement
import app.layer.TextElement
import app.layer.TextInputElement
import app.layer.TextStyle
import app.layout.Point2
import app.layout.Pivot
import app.layout.RepeatSpec
import app.model.enums.AdjustMode
import app.model.enums.BlurStyle
import app.model.enums.Gender
import app.model.enums.HapticFeedback
import app.model.enums.HorizontalAlign
import app.model.enums.InputGesture
import app.model.enums.LayerOrder
import app.model.enums.LayerTarget
import app.model.enums.MessageTarget
import app.model.enums.ResponseType
import app.model.enums.RotationDirection
import app.model.enums.RotationSense
import app.model.enums.RunState
import app.model.enums.ScaleMode
import app.model.enums.ScrollMode
import app.model.enums.ServiceState
import app.model.enums.SessionState
import app.model.enums.StrokeAlignment
import app.model.enums.TargetKind
import app.model.enums.VerticalAlign
import app.settings.JsonMap as JsonObject
import app.variables.VariableEnvironment
import io.vallavo.core.model.FontInfo
import io.vallavo.core.model.SceneTransition
import io.vallavo.core.utils.PathUtils
import ui.animation.timeline.TimingParams

/**
 * Holds the layer registry and variable environment that every expression and lookup made by the
 * parsers resolves against, so one instance serves one set of layers and variables.
 */
class ActionParser(
    layersHolder: LayerRegistry,
    varTable: VariableEnvironment,
) {
    /**
     * Every lookup with getLayer goes through this registry, and it is also passed into each
     * expression parse so formulas can refer to layers.
     */
    private val layers = layersHolder
    /**
     * Variables are looked up here by namespace and name for SET, RESET and STOP actions, and the
     * same environment is passed into each expression parse.
     */
    private val variables = varTable

    /**
     * Entry point for one action: the required "type" string is turned into a ResponseType and
     * dispatched; fonts are only forwarded to the TEXT parser, and STOP is handled by
     * parseTargetAction rather than a same-named method.
     */
    fun parseAction(json: JsonObject, parentCtx: ResponseScope, fonts: Map<String, FontInfo>): SimpleResponse {
        val type = ResponseType.parse(JsonValues.getRequiredString(json, "type"))
        return when (type) {
            ResponseType.MOVE -> parseMoveAction(json, parentCtx)
            ResponseType.SCALE -> parseScaleAction(json, parentCtx)
            ResponseType.SCROLL -> parseScrollAction(json, parentCtx)
            ResponseType.ROTATE -> parseRotateAction(json, parentCtx)
            ResponseType.ROTATE_3D -> parseRotate3dAction(json, parentCtx)
            ResponseType.OPACITY -> parseOpacityAction(json, parentCtx)
            ResponseType.RADIUS -> parseRadiusAction(json, parentCtx)
            ResponseType.BORDER -> parseBorderAction(json, parentCtx)
            ResponseType.SHADOW -> parseShadowAction(json, parentCtx)
            ResponseType.COLOR -> parseColorAction(json, parentCtx)
            ResponseType.SCENE -> parseSceneAction(json, parentCtx)
            ResponseType.REORDER -> parseReorderAction(json, parentCtx)
            ResponseType.PLAYBACK -> parsePlaybackAction(json, parentCtx)
            ResponseType.TEXT -> parseTextAction(json, parentCtx, fonts)
            ResponseType.FOCUS -> parseFocusAction(json, parentCtx)
            ResponseType.SET -> parseSetAction(json, parentCtx)
            ResponseType.STOP -> parseTargetAction(json, parentCtx)
            ResponseType.VIBRATE -> parseVibrateAction(json, parentCtx)
            ResponseType.LINK -> parseLinkAction(json, parentCtx)
            ResponseType.SEND -> parseSendAction(json, parentCtx)
            ResponseType.CAMERA -> parseCameraAction(json, parentCtx)
            ResponseType.VOICE -> parseVoiceAction(json, parentCtx)
            ResponseType.SPEAK -> parseSpeakAction(json, parentCtx)
            ResponseType.IOS_EFFECT -> parseIosEffectAction(json, parentCtx)
            ResponseType.RESET -> parseResetAction(json, parentCtx)
            else -> throw AnimationException("Unhandled response type: $type")
        }
    }

    /**
     * Builds a two-axis move effect from optional "x" and "y" expressions; either may come back
     * null from getExpression and is passed on as null.
     */
    private fun parseMoveAction(json: JsonObject, parentCtx: ResponseScope): DualPropertyEffect {
        // The child scope from getTracker carries both the namespace used for lookups and the
        // error observer handed to expression parsing, so it must exist before anything else is
        // read.
        val ctx = parentCtx.getTracker(JsonValues.getRequiredString(json, "id"))
        val layer = findLayer(json, ctx.namespace)

        // Enum valueOf matches the exact constant name, so an "operation" of "add" in lower case
        // or any unknown name quietly falls back to SET instead of failing.
        var operation = AdjustMode.SET
        val opName = JsonValues.getString(json, "operation", null)
        if (!opName.isNullOrEmpty()) {
            try {
                operation = AdjustMode.valueOf(opName)
            } catch (_: IllegalArgumentException) {
                operation = AdjustMode.SET
            }
        }

        val xExpr: Expression? = JsonValues.getExpression(json, "x", variables, layers, ctx)
        val yExpr: Expression? = JsonValues.getExpression(json, "y", variables, layers, ctx)
        val interp = parseTiming(json, ctx)

        // Repeat is attached after construction, and setRepeat receives null when the JSON does
        // not ask for repetition.
        val effect = DualPropertyEffect(layer, operation, xExpr, yExpr, interp, ctx)
        effect.setRepeat(parseRepeat(json, ctx))
        return effect
    }

    /**
     * Builds a resize effect that either sets target width and height or applies scale factors,
     * and the expressions it does not read stay null.
     */
    private fun parseScaleAction(json: JsonObject, parentCtx: ResponseScope): ConstraintEffect {
        val ctx = parentCtx.getTracker(JsonValues.getRequiredString(json, "id"))
        var scaleMode = ScaleMode.SIZE
        var sizeWidth: Expression? = null
        var sizeHeight: Expression? = null
        var factorX: Expression? = null
        var factorY: Expression? = null

        // "scaleType" defaults to SIZE; an unrecognised name keeps SIZE because the catch leaves
        // the variable untouched.
        val scaleTypeStr = JsonValues.getString(json, "scaleType", null)
        if (!scaleTypeStr.isNullOrEmpty()) {
            try {
                scaleMode = ScaleMode.valueOf(scaleTypeStr)
            } catch (_: IllegalArgumentException) {
                // use default
            }
        }

        // Only the pair that matches the mode is read, so a FACTOR action ignores any "width" or
        // "height" in the JSON. Any other ScaleMode constant leaves all four expressions null.
        if (scaleMode == ScaleMode.SIZE) {
            sizeWidth = JsonValues.getExpression(json, "width", variables, layers, ctx)
            sizeHeight = JsonValues.getExpression(json, "height", variables, layers, ctx)
        } else if (scaleMode == ScaleMode.FACTOR) {
            factorX = JsonValues.getExpression(json, "scaleX", variables, layers, ctx)
            factorY = JsonValues.getExpression(json, "scaleY", variables, layers, ctx)
        }

        val layer = findLayer(json, ctx.namespace)
        val operation = JsonValues.getString(json, "operation", null)
        // Missing, empty or unknown "operation" all resolve to SET, the same rule as the move
        // parser uses.
        var adjustMode: AdjustMode
        if (!operation.isNullOrEmpty()) {
            try {
                adjustMode = AdjustMode.valueOf(operation)
            } catch (_: IllegalArgumentException) {
                adjustMode = AdjustMode.SET
            }
        } else {
            adjustMode = AdjustMode.SET
        }

        val interp = parseTiming(json, ctx)
        val effect = ConstraintEffect(
            layer, adjustMode, sizeWidth, sizeHeight,
            factorX, factorY, interp, ctx
        )
        effect.setRepeat(parseRepeat(json, ctx))
        return effect
    }

    /**
     * Scroll actions branch on "command": SCROLL animates the container's offset, while ENABLE and
     * DISABLE toggle scrolling with only a delay and no timing or repeat.
     */
    private fun parseScrollAction(json: JsonObject, parentCtx: ResponseScope): SimpleResponse {
        val ctx = parentCtx.getTracker(JsonValues.getRequiredString(json, "id"))
        // Unlike most parsers this one needs the concrete ContainerLayer type; any other layer
        // type, and a null result, both reach the throw.
        val layer = layers.getLayer(json, "layerId", ctx.namespace) as? ContainerLayer
            ?: throw AnimationException("PPContainerLayer layer required")

        var scrollMode = ScrollMode.SCROLL
        // The mode comes from the "command" field and falls back to SCROLL when it is missing or
        // not an exact constant name.
        val modeStr = JsonValues.getString(json, "command", null)
        if (!modeStr.isNullOrEmpty()) {
            try {
                scrollMode = ScrollMode.valueOf(modeStr)
            } catch (_: IllegalArgumentException) {
                scrollMode = ScrollMode.SCROLL
            }
        }

        // Used as an expression, this when must cover every ScrollMode constant, so these three
        // branches are the whole enum.
        return when (scrollMode) {
            ScrollMode.SCROLL -> {
                var adjustMode = AdjustMode.SET
                val adjStr = JsonValues.getString(json, "operation", null)
                if (!adjStr.isNullOrEmpty()) {
                    try {
                        adjustMode = AdjustMode.valueOf(adjStr)
                    } catch (_: IllegalArgumentException) {
                        adjustMode = AdjustMode.SET
                    }
                }
                // The offset is passed on as given and may be null; AdjustMode decides later
                // whether it is applied as an absolute value or relative to the current one.
                val offset = JsonValues.getExpression(json, "scrollOffset", variables, layers, ctx)
                val interp = parseTiming(json, ctx)
                val effect = ScrollEffect(layer, adjustMode, offset, interp, ctx)
                effect.setRepeat(parseRepeat(json, ctx))
                effect
            }

            ScrollMode.ENABLE -> ToggleEffect(layer, true, parseDelay(json, ctx), ctx)
            ScrollMode.DISABLE -> ToggleEffect(layer, false, parseDelay(json, ctx), ctx)
        }
    }

    /**
     * Builds a 2D rotation where both "operation" and "direction" are strict: unlike move or
     * scale, a missing or misspelled value throws instead of defaulting.
     */
    private fun parseRotateAction(json: JsonObject, parentCtx: ResponseScope): DirectionalEffect {
        val ctx = parentCtx.getTracker(JsonValues.getRequiredString(json, "id"))
        val layer = findLayer(json, ctx.namespace)

        val opStr = JsonValues.getString(json, "operation", null)
        // Unknown names become null here so that the single check below reports them with the same
        // message as a missing field; for example "operation": "SPIN" fails as if the field were
        // absent.
        val adjustMode = if (!opStr.isNullOrEmpty()) {
            try {
                AdjustMode.valueOf(opStr)
            } catch (_: IllegalArgumentException) {
                null
            }
        } else null
        if (adjustMode == null) throw AnimationException("Json object doesn't have the field: operation")
        val dirStr = JsonValues.getString(json, "direction", null)
        // Direction uses RotationSense for 2D rotation, while the 3D parser reads the same
        // "direction" key as RotationDirection.
        val rotDir = if (!dirStr.isNullOrEmpty()) {
            try {
                RotationSense.valueOf(dirStr)
            } catch (_: IllegalArgumentException) {
                null
            }
        } else null
        if (rotDir == null) throw AnimationException("Json object doesn't have the field: direction")

        val degreeExpr = JsonValues.getExpression(json, "degree", variables, layers, ctx)
        val interp = parseTiming(json, ctx)
        val effect = DirectionalEffect(
            layer, degreeExpr, adjustMode, rotDir, interp, ctx
        )
        effect.setRepeat(parseRepeat(json, ctx))
        return effect
    }

    /**
     * Builds a 3D rotation with the same strict operation and direction rules as the 2D case, then
     * adds a perspective depth and a pivot point.
     */
    private fun parseRotate3dAction(json: JsonObject, parentCtx: ResponseScope): SpeedEffect {
        val ctx = parentCtx.getTracker(JsonValues.getRequiredString(json, "id"))
        val layer = findLayer(json, ctx.namespace)

        val opStr = JsonValues.getString(json, "operation", null)
        val adjustMode = if (!opStr.isNullOrEmpty()) {
            try {
                AdjustMode.valueOf(opStr)
            } catch (_: IllegalArgumentException) {
                null
            }
        } else null
        if (adjustMode == null) throw AnimationException("Json object doesn't have the field: operation")

        val dirStr = JsonValues.getString(json, "direction", null)
        val rotDir: RotationDirection? = if (!dirStr.isNullOrEmpty()) {
            try {
                RotationDirection.valueOf(dirStr)
            } catch (_: IllegalArgumentException) {
                null
            }
        } else null
        if (rotDir == null) throw AnimationException("Json object doesn't have the field: direction")

        val degreeExpr = JsonValues.getExpression(json, "degree", variables, layers, ctx)
        val interp = parseTiming(json, ctx)
        val effect = SpeedEffect(
            layer, degreeExpr, adjustMode, rotDir, interp, ctx
        )
        effect.setRepeat(parseRepeat(json, ctx))

        // A missing "perspectiveDepth" becomes null and is still handed to setDepth, so the effect
        // must cope with having no depth.
        val perspective = JsonValues.getFloat(json, "perspectiveDepth", null)
        effect.setDepth(perspective)

        // Without a pivot in the JSON the rotation turns about the layer's own origin; otherwise
        // the parsed pivot is resolved against this layer to get a concrete point.
        val pivot: Pivot? = LayerGeometry.parsePivot(json)
        if (pivot == null) {
            effect.setPivot(Point2(layer.originX, layer.originY))
        } else {
            effect.setPivot(pivot.resolve(layer))
        }
        return effect
    }

    /**
     * Builds an opacity change; operation follows the lenient rule where anything not an exact
     * AdjustMode name becomes SET.
     */
    private fun parseOpacityAction(json: JsonObject, parentCtx: ResponseScope): SinglePropertyEffect {
        val ctx = parentCtx.getTracker(JsonValues.getRequiredString(json, "id"))
        val layer = findLayer(json, ctx.namespace)

        val opStr = JsonValues.getString(json, "operation", null)
        var adjustMode = AdjustMode.SET
        if (!opStr.isNullOrEmpty()) {
            try {
                adjustMode = AdjustMode.valueOf(opStr)
            } catch (_: IllegalArgumentException) {
                adjustMode = AdjustMode.SET
            }
        }

        val opacity: Expression? = JsonValues.getExpression(json, "opacity", variables, layers, ctx)
        val interp = parseTiming(json, ctx)
        val effect = SinglePropertyEffect(layer, adjustMode, opacity, interp, ctx)
        effect.setRepeat(parseRepeat(json, ctx))
        return effect
    }

    /**
     * Builds a corner-radius change either per corner or from one shared value, with lenient
     * operation parsing.
     */
    private fun parseRadiusAction(json: JsonObject, parentCtx: ResponseScope): RadiusEffect {
        val ctx = parentCtx.getTracker(JsonValues.getRequiredString(json, "id"))
        val layer = findLayer(json, ctx.namespace)

        val opStr = JsonValues.getString(json, "operation", null)
        var adjustMode = AdjustMode.SET
        if (!opStr.isNullOrEmpty()) {
            try {
                adjustMode = AdjustMode.valueOf(opStr)
            } catch (_: IllegalArgumentException) {
                adjustMode = AdjustMode.SET
            }
        }

        val interp = parseTiming(json, ctx)
        val effect: RadiusEffect
        // The presence of "radiusTopLeft" alone selects per-corner mode; the other three corner
        // keys are then read even if absent, and any missing one simply yields its own null
        // expression.
        if (json.has("radiusTopLeft")) {
            val topLeftExpr = JsonValues.getExpression(json, "radiusTopLeft", variables, layers, ctx)
            val topRightExpr = JsonValues.getExpression(json, "radiusTopRight", variables, layers, ctx)
            val bottomRightExpr = JsonValues.getExpression(json, "radiusBottomRight", variables, layers, ctx)
            val bottomLeftExpr = JsonValues.getExpression(json, "radiusBottomLeft", variables, layers, ctx)
            effect = RadiusEffect(
                layer, adjustMode, topLeftExpr, topRightExpr,
                bottomRightExpr, bottomLeftExpr, interp, ctx
            )
        } else {
            // In uniform mode the same expression object is given to all four corners, so
            // "radius": 8 rounds every corner to 8.
            val radiusExpr = JsonValues.getExpression(json, "radius", variables, layers, ctx)
            effect = RadiusEffect(
                layer,
                adjustMode,
                radiusExpr,
                radiusExpr,
                radiusExpr,
                radiusExpr,
                interp,
                ctx
            )
        }
        effect.setRepeat(parseRepeat(json, ctx))
        return effect
    }

    /**
     * Builds a border change of width, color, opacity and stroke alignment, all optional.
     */
    private fun parseBorderAction(json: JsonObject, parentCtx: ResponseScope): BorderEffect {
        val ctx = parentCtx.getTracker(JsonValues.getRequiredString(json, "id"))
        val layer = findLayer(json, ctx.namespace)

        val posStr = JsonValues.getString(json, "borderPosition", null)
        // Any failure in parsing the alignment, not only IllegalArgumentException, leaves it null,
        // and null is passed on as no alignment given.
        val borderPosition = if (!posStr.isNullOrEmpty()) {
            try {
                StrokeAlignment.valueOf(posStr)
            } catch (_: Throwable) {
                null
            }
        } else null

        val borderWidth: Expression? = JsonValues.getExpression(json, "borderWidth", variables, layers, ctx)
        val borderColor: Expression? = JsonValues.getExpression(json, "borderColor", variables, layers, ctx)
        val borderOpacity: Expression? = JsonValues.getExpression(json, "borderOpacity", variables, layers, ctx)
        val interp = parseTiming(json, ctx)
        val effect = BorderEffect(
            layer,
            borderWidth,
            borderColor,
            borderOpacity,
            borderPosition,
            interp,
            ctx
        )
        effect.setRepeat(parseRepeat(json, ctx))
        return effect
    }

    /**
     * Builds a shadow change from six independent optional expressions; each key that is absent
     * gives a null expression for that property.
     */
    private fun parseShadowAction(json: JsonObject, parentCtx: ResponseScope): ShadowResponse {
        val ctx = parentCtx.getTracker(JsonValues.getRequiredString(json, "id"))
        val layer = findLayer(json, ctx.namespace)
        val shadowColor: Expression? = JsonValues.getExpression(json, "shadowColor", variables, layers, ctx)
        val shadowOpacity: Expression? = JsonValues.getExpression(json, "shadowOpacity", variables, layers, ctx)
        val shadowOffsetX: Expression? = JsonValues.getExpression(json, "shadowOffsetX", variables, layers, ctx)
        val shadowOffsetY: Expression? = JsonValues.getExpression(json, "shadowOffsetY", variables, layers, ctx)
        val shadowBlur: Expression? = JsonValues.getExpression(json, "shadowBlur", variables, layers, ctx)
        val shadowSpread: Expression? = JsonValues.getExpression(json, "shadowSpread", variables, layers, ctx)
        val interp = parseTiming(json, ctx)
        val effect = ShadowResponse(
            layer, shadowColor, shadowOpacity,
            shadowOffsetX, shadowOffsetY, shadowBlur, shadowSpread, interp, ctx
        )
        effect.setRepeat(parseRepeat(json, ctx))
        return effect
    }

    /**
     * Builds a color change on up to four parts of the layer: fill, border, text and shadow.
     */
    private fun parseColorAction(json: JsonObject, parentCtx: ResponseScope): StyleEffect {
        val ctx = parentCtx.getTracker(JsonValues.getRequiredString(json, "id"))
        val interp = parseTiming(json, ctx)
        val layer = findLayer(json, ctx.namespace)
        val effect = StyleEffect(layer, interp, ctx)
        // Each part defaults to enabled, so a part is skipped only when its flag is explicitly
        // false; a skipped part never has its setter called rather than being set to null.
        if (JsonValues.getBooleanOr(json, "fillEnabled", true)) {
            val fillColor = JsonValues.getExpression(json, "fillColor", variables, layers, ctx)
            val fillOpacity = JsonValues.getExpression(json, "fillOpacity", variables, layers, ctx)
            effect.setFill(fillColor, fillOpacity)
        }
        if (JsonValues.getBooleanOr(json, "borderEnabled", true)) {
            val borderColor = JsonValues.getExpression(json, "borderColor", variables, layers, ctx)
            val borderOpacity = JsonValues.getExpression(json, "borderOpacity", variables, layers, ctx)
            effect.setBorder(borderColor, borderOpacity)
        }
        if (JsonValues.getBooleanOr(json, "textEnabled", true)) {
            val textColor = JsonValues.getExpression(json, "textColor", variables, layers, ctx)
            val textOpacity = JsonValues.getExpression(json, "textOpacity", variables, layers, ctx)
            effect.setText(textColor, textOpacity)
        }
        if (JsonValues.getBooleanOr(json, "shadowEnabled", true)) {
            val shadowColor = JsonValues.getExpression(json, "shadowColor", variables, layers, ctx)
            val shadowOpacity = JsonValues.getExpression(json, "shadowOpacity", variables, layers, ctx)
            effect.setShadow(shadowColor, shadowOpacity)
        }
        // Repeat is set after all parts are configured, following the same order as the other
        // animated effects.
        effect.setRepeat(parseRepeat(json, ctx))
        return effect
    }

    /**
     * Builds a scene jump; the target scene id is read as required, and the result carries only a
     * delay, with no timing or repeat.
     */
    private fun parseSceneAction(json: JsonObject, parentCtx: ResponseScope): JumpEffect {
        val ctx = parentCtx.getTracker(JsonValues.getRequiredString(json, "id"))
        val sceneId = JsonValues.getRequiredString(json, "sceneId")
        val transitionId = JsonValues.getString(json, "transition", null)
        // "resetTargetScene" defaults to true and is stored in the transition's isAutoAdvance
        // field, while the optional "transition" string goes into its title.
        val resetTargetScene = JsonValues.getBooleanOr(json, "resetTargetScene", true)
        val transitionData = SceneTransition(
            nextSceneId = sceneId,
            title = transitionId,
            isAutoAdvance = resetTargetScene,
        )
        val delay = parseDelay(json, ctx)
        return JumpEffect(transitionData, delay, ctx)
    }

    /**
     * Builds a z-order change for a layer; the effect is created with its delay and repeat before
     * the order is read and set.
     */
    private fun parseReorderAction(json: JsonObject, parentCtx: ResponseScope): EventEffect {
        val ctx = parentCtx.getTracker(JsonValues.getRequiredString(json, "id"))
        val layer = findLayer(json, ctx.namespace)
        val effect = EventEffect(layer, parseDelay(json, ctx), ctx)
        effect.setRepeat(parseRepeat(json, ctx))

        // Order is strict: a missing or unknown "order" throws, so the effect built above is never
        // returned in that case.
        var orderType: LayerOrder? = null
        val orderStr = JsonValues.getString(json, "order", null)
        if (!orderStr.isNullOrEmpty()) {
            try {
                orderType = LayerOrder.valueOf(orderStr)
            } catch (_: IllegalArgumentException) {
                orderType = null
            }
        }
        if (orderType == null) throw AnimationException("Json object doesn't have the field: order")
        effect.setOrder(orderType)
        return effect
    }

    /**
     * Builds a media playback command; the layer must be a MediaElement, and the command string
     * selects which response factory the tick effect runs.
     */
    private fun parsePlaybackAction(json: JsonObject, parentCtx: ResponseScope): CommandTickEffect {
        val ctx = parentCtx.getTracker(JsonValues.getRequiredString(json, "id"))
        val mediaLayer: MediaElement = layers.getLayer(json, "layerId", ctx.namespace) as? MediaElement
            ?: throw AnimationException("Media layer required")
        val commandType = JsonValues.getRequiredString(json, "command")
        val responseFactory: ResponseFactory?
        if (commandType.equals("PLAY", ignoreCase = true)) {
            // This "repeat" flag only configures looping playback for the PLAY factory;
            // parseRepeat is not called for playback actions, so no RepeatSpec is built.
            val repeat = JsonValues.getBooleanOr(json, "repeat", false)
            responseFactory = VisibilityEffect(repeat)
        } else if (commandType.equals("PAUSE", ignoreCase = true)) {
            responseFactory = DefaultResponseFactory
        } else if (commandType.equals("SEEK", ignoreCase = true)) {
            // Seek time is a formula only when "seekTimeType" is exactly "FORMULA"; any other
            // value, including the "CONSTANT" default, reads a plain number from "seekTime".
            val timeType = JsonValues.getStringOr(json, "seekTimeType", "CONSTANT")
            val seekTimeExpr: Expression?
            if ("FORMULA" == timeType) {
                seekTimeExpr = JsonValues.requireExpression(json, "seekTimeFormula", variables, layers, ctx)
            } else {
                val seekTime = JsonValues.getNumber(json, "seekTime")
                // A constant seek time is wrapped in a NumberExpr so that SeekEffect always
                // receives an Expression, whichever source was used.
                seekTimeExpr = NumberExpr(seekTime)
            }
            responseFactory = SeekEffect(seekTimeExpr)
        } else {
            // Any command other than PLAY, PAUSE or SEEK in any letter case is rejected here.
            throw AnimationException("Unknown PlayBack Command: $commandType")
        }

        // Playback gets only a delay, not full timing; the variable name notwithstanding, this is
        // the value from parseDelay.
        val interp = parseDelay(json, ctx)
        return CommandTickEffect(mediaLayer, responseFactory, interp, ctx)
    }

    /**
     * Builds a focus change for a text input layer; the layer must be a TextInputElement.
     */
    private fun parseFocusAction(json: JsonObject, parentCtx: ResponseScope): TextInputEffect {
        val ctx = parentCtx.getTracker(JsonValues.getRequiredString(json, "id"))
        val inputLayer = layers.getLayer(json, "layerId", ctx.namespace) as? TextInputElement
            ?: throw AnimationException("Text layer required")
        val focusTypeStr = JsonValues.getString(json, "focusType", "IN")
        // Only the exact string "IN", which is also the default, gives focus; any other value,
        // such as "OUT" or "in", removes it.
        val hasFocus = "IN" == focusTypeStr
        val delay = parseDelay(json, ctx)
        return TextInputEffect(inputLayer, hasFocus, delay, ctx)
    }

    /**
     * Builds a text style change for a TextElement, optionally replacing the text with a fixed
     * string or a formula.
     */
    private fun parseTextAction(
        json: JsonObject,
        parentCtx: ResponseScope,
        fonts: Map<String, FontInfo>,
    ): TextResponse {
        val ctx = parentCtx.getTracker(JsonValues.getRequiredString(json, "id"))
        val style = TextStyle()
        // Each style field that is missing stays null, which leaves that part of the layer's
        // current style unspecified.
        style.fontSize = JsonValues.getFloat(json, "fontSize", null)
        val alignStr = JsonValues.getString(json, "textAlign", null)
        var hAlign: HorizontalAlign? = null
        // Unknown alignment names keep null rather than throwing, so a typo means no alignment
        // change.
        if (!alignStr.isNullOrEmpty()) {
            try {
                hAlign = HorizontalAlign.valueOf(alignStr)
            } catch (_: IllegalArgumentException) {
                // keep null default
            }
        }
        style.textAlign = hAlign
        val vAlignStr = JsonValues.getString(json, "verticalAlign", null)
        var vAlign: VerticalAlign? = null
        if (!vAlignStr.isNullOrEmpty()) {
            try {
                vAlign = VerticalAlign.valueOf(vAlignStr)
            } catch (_: IllegalArgumentException) {
                // keep null default
            }
        }
        style.verticalAlign = vAlign
        style.fontFamily = JsonValues.getString(json, "font", null)
        style.letterSpacing = JsonValues.getFloat(json, "letterSpacing", null)
        style.lineHeight = JsonValues.getFloat(json, "lineHeight", null)
        // A "fontWeight" of REGULAR or BOLD replaces any family read from "font" just above, so
        // the two keys cannot be combined; other weights leave "font" as it was.
        val fontWeight = JsonValues.getString(json, "fontWeight", null)
        if ("REGULAR" == fontWeight) {
            style.fontFamily = "SYSTEM_DEFAULT-Regular"
        } else if ("BOLD" == fontWeight) {
            style.fontFamily = "SYSTEM_DEFAULT-Bold"
        }
        // The layer is checked for TextElement only after the whole style is built, so a wrong
        // layer type is reported after style parsing.
        val layer = layers.getLayer(json, "layerId", ctx.namespace)
        val contentLayer = layer as? TextElement ?: throw AnimationException("Text layer required")
        val response = TextResponse(contentLayer, style, fonts, parseDelay(json, ctx), ctx)
        response.setRepeat(parseRepeat(json, ctx))
        // Text mode is formula only for exactly "FORMULA"; with the empty default or any other
        // value the literal "text" string, possibly null, goes into style.text instead.
        val textType = JsonValues.getString(json, "textType", "")
        if ("FORMULA" == textType) {
            val textExpr = JsonValues.getExpression(json, "textFormula", variables, layers, ctx)
            response.setText(textExpr)
        } else {
            style.text = JsonValues.getString(json, "text", null)
        }
        return response
    }

    /**
     * Builds a vibration with separate haptic kinds for the two platforms; each falls back to
     * NORMAL on its own when missing or unknown.
     */
    private fun parseVibrateAction(json: JsonObject, parentCtx: ResponseScope): VibrateResponse {
        val ctx = parentCtx.getTracker(JsonValues.getRequiredString(json, "id"))
        val iosTypeStr = JsonValues.getString(json, "iosVibrateType", null)
        var iosType = HapticFeedback.NORMAL
        if (!iosTypeStr.isNullOrEmpty()) {
            try {
                iosType = HapticFeedback.valueOf(iosTypeStr)
            } catch (_: IllegalArgumentException) {
                // keep default
            }
        }
        val androidTypeStr = JsonValues.getString(json, "androidVibrateType", null)
        var androidType = InputGesture.NORMAL
        if (!androidTypeStr.isNullOrEmpty()) {
            try {
                androidType = InputGesture.valueOf(androidTypeStr)
            } catch (_: IllegalArgumentException) {
                // keep default
            }
        }
        val response = VibrateResponse(iosType, androidType, parseDelay(json, ctx), ctx)
        response.setRepeat(parseRepeat(json, ctx))
        return response
    }

    /**
     * Builds an iOS blur style change for a BlurLayer; the layer is looked up in the parent's
     * namespace before the child scope is made.
     */
    private fun parseIosEffectAction(json: JsonObject, parentCtx: ResponseScope): BlurEffect {
        val layer = layers.getLayer(json, "layerId", parentCtx.namespace) as? BlurLayer
            ?: throw AnimationException("IOS Effect layer required")
        val ctx = parentCtx.getTracker(JsonValues.getRequiredString(json, "id"))

        val styleStr = JsonValues.getString(json, "blurStyle", null)
        var blurStyle: BlurStyle? = null
        if (!styleStr.isNullOrEmpty()) {
            try {
                blurStyle = BlurStyle.valueOf(styleStr)
            } catch (_: IllegalArgumentException) {
                blurStyle = null
            }
        }
        // Blur style is strict: missing or unknown names throw rather than default.
        if (blurStyle == null) {
            throw AnimationException("Json object doesn't have the field: blurStyle")
        }

        val interp = parseTiming(json, ctx)
        // Repeat goes to the constructor here instead of through setRepeat as most other effects
        // do.
        val repeat = parseRepeat(json, ctx)
        return BlurEffect(layer, blurStyle, interp, repeat, ctx)
    }

    /**
     * Builds a camera start or stop command; the command is checked before the layer so an invalid
     * command is reported first.
     */
    private fun parseCameraAction(json: JsonObject, parentCtx: ResponseScope): CommandEffect {
        val ctx = parentCtx.getTracker(JsonValues.getRequiredString(json, "id"))
        val cmdStr = JsonValues.getString(json, "command", null)
        var command: RunState? = null
        if (!cmdStr.isNullOrEmpty()) {
            try {
                command = RunState.valueOf(cmdStr)
            } catch (_: IllegalArgumentException) {
                command = null
            }
        }
        if (command == null) {
            throw AnimationException("Json object doesn't have the field: command")
        }
        val cameraLayer = layers.getLayer(json, "layerId", ctx.namespace) as? CameraLayer
            ?: throw AnimationException("Camera layer required")
        // A start position is required only for START; for any other command it stays null and is
        // passed on as null.
        var startPos: LayerTarget? = null
        if (command == RunState.START) {
            val posStr = JsonValues.getString(json, "startPosition", null)
            if (!posStr.isNullOrEmpty()) {
                try {
                    startPos = LayerTarget.valueOf(posStr)
                } catch (_: IllegalArgumentException) {
                    startPos = null
                }
            }
            if (startPos == null) {
                throw AnimationException("Json object doesn't have the field: startPosition")
            }
        }

        val delay = parseDelay(json, ctx)
        return CommandEffect(cameraLayer, command, startPos, delay, ctx)
    }

    /**
     * Builds a speech recognition start or stop; only START reads further settings.
     */
    private fun parseVoiceAction(json: JsonObject, parentCtx: ResponseScope): ActionEffect {
        val ctx = parentCtx.getTracker(JsonValues.getRequiredString(json, "id"))
        val actionStr = JsonValues.getString(json, "action", null)
        var action: ServiceState? = null
        if (!actionStr.isNullOrEmpty()) {
            try {
                action = ServiceState.valueOf(actionStr)
            } catch (_: IllegalArgumentException) {
                action = null
            }
        }
        if (action == null) {
            throw AnimationException("Json object doesn't have the field: action")
        }

        val delay = parseDelay(json, ctx)
        // This when is an expression, so it covers every ServiceState constant: START and STOP.
        val voiceAction: VoiceAction = when (action) {
            ServiceState.START -> {
                val continuous = JsonValues.getBooleanOr(json, "continuous", false)
                // Recognition defaults to single-shot in "en-US" when "continuous" or "language"
                // is absent.
                val language = JsonValues.getStringOr(json, "language", "en-US")
                VoiceStart(continuous, language)
            }

            ServiceState.STOP -> VoiceEnd
        }
        return ActionEffect(voiceAction, delay, ctx)
    }

    /**
     * Builds an open-URL action from either a formula or a constant string.
     */
    private fun parseLinkAction(json: JsonObject, parentCtx: ResponseScope): UrlEffect {
        val ctx = parentCtx.getTracker(JsonValues.getRequiredString(json, "id"))

        var urlExpr: Expression?
        val urlType = JsonValues.getStringOr(json, "urlType", "CONSTANT")
        // With "FORMULA" the URL comes from "urlFormula" and may be null, which the check below
        // turns into an error; any other urlType reads the required "url" string.
        if ("FORMULA" == urlType) {
            urlExpr = JsonValues.getExpression(json, "urlFormula", variables, layers, ctx)
        } else {
            val url = JsonValues.getRequiredString(json, "url")
            urlExpr = StringExpr(url, null)
        }
        if (urlExpr == null) {
            throw AnimationException("url is missing")
        }

        // "inAppBrowser" defaults to false, so without it the URL is handed off outside the app.
        val inAppBrowser = JsonValues.getBooleanOr(json, "inAppBrowser", false)
        val effect = UrlEffect(urlExpr, inAppBrowser, parseDelay(json, ctx), ctx)
        effect.setRepeat(parseRepeat(json, ctx))
        return effect
    }

    /**
     * Builds a message send to a channel, with an optional value and a scope that depends on the
     * channel.
     */
    private fun parseSendAction(json: JsonObject, parentCtx: ResponseScope): DelayedMessageResponse {
        val ctx = parentCtx.getTracker(JsonValues.getRequiredString(json, "id"))
        // An absent or unknown channel name becomes STUDIO, which has no scope.
        val channelStr = JsonValues.getString(json, "channel", null)
        var channel = MessageTarget.STUDIO
        if (!channelStr.isNullOrEmpty()) {
            try {
                channel = MessageTarget.valueOf(channelStr)
            } catch (_: IllegalArgumentException) {
                channel = MessageTarget.STUDIO
            }
        }

        val messageId = JsonValues.getRequiredString(json, "messageId")
        // The value is read unless "enableValue" is explicitly false; even when enabled a missing
        // "value" gives null.
        val messageValue = if (JsonValues.getBooleanOr(json, "enableValue", true))
            JsonValues.getExpression(json, "value", variables, layers, ctx)
        else
            null
        // Scope names where the message is delivered: OUTSIDE and CURRENT use the parent's
        // namespace, COMPONENT joins that namespace with the required "componentInstanceId", and
        // STUDIO, ANDROID_BROADCAST and SCENE carry no scope.
        var scope: String? = null
        when (channel) {
            MessageTarget.OUTSIDE, MessageTarget.CURRENT ->
                scope = parentCtx.namespace

            MessageTarget.COMPONENT -> {
                val componentInstanceId = JsonValues.getRequiredString(json, "componentInstanceId")
                // The parent namespace is used rather than the child scope's, so the path is built
                // from where the action sits, for example joinPath of namespace "a" with instance
                // "b".
                scope = PathUtils.joinPath(parentCtx.namespace, componentInstanceId)
            }

            MessageTarget.STUDIO, MessageTarget.ANDROID_BROADCAST, MessageTarget.SCENE ->
                scope = null
        }

        val effect = DelayedMessageResponse(
            channel, scope, messageId, messageValue,
            parseDelay(json, ctx), ctx
        )
        effect.setRepeat(parseRepeat(json, ctx))
        return effect
    }

    /**
     * Builds a text-to-speech start or stop; START needs text and language, STOP needs nothing
     * more.
     */
    private fun parseSpeakAction(json: JsonObject, parentCtx: ResponseScope): ActionResponse {
        val ctx = parentCtx.getTracker(JsonValues.getRequiredString(json, "id"))
        val actionStr = JsonValues.getString(json, "action", null)
        var action: SessionState? = null
        if (!actionStr.isNullOrEmpty()) {
            try {
                action = SessionState.valueOf(actionStr)
            } catch (_: IllegalArgumentException) {
                action = null
            }
        }
        if (action == null) throw AnimationException("Json object doesn't have the field: action")

        val delay = parseDelay(json, ctx)
        val speechAction: SpeechAction = when (action) {
            SessionState.START -> {
                // Text is a required formula when "textType" is exactly "FORMULA"; otherwise the
                // required plain "text" string is wrapped in a StringExpr.
                val text = if ("FORMULA" == JsonValues.getString(json, "textType", null))
                    JsonValues.requireExpression(json, "textFormula", variables, layers, ctx)
                else
                    StringExpr(JsonValues.getRequiredString(json, "text"), null)
                val language = JsonValues.getRequiredString(json, "language")
                var gender: Gender? = null
                val genderStr = JsonValues.getString(json, "gender", null)
                if (!genderStr.isNullOrEmpty()) {
                    try {
                        gender = Gender.valueOf(genderStr)
                    } catch (_: IllegalArgumentException) {
                        gender = null
                    }
                }
                // A missing or unknown gender becomes FEMALE, so speaking never fails on that
                // field.
                if (gender == null) {
                    gender = Gender.FEMALE
                }

                // Pitch and speed default to 1 when absent, passed on as they are read.
                val pitch = JsonValues.getFloatOr(json, "pitch", 1f)
                val speed = JsonValues.getFloatOr(json, "speed", 1f)
                SpeakAction(text, language, gender, pitch, speed)
            }

            SessionState.STOP -> {
                StopSpeechAction
            }
        }
        return ActionResponse(speechAction, delay, ctx)
    }

    /**
     * Builds a variable assignment: the variable must exist in this scope's namespace and be
     * editable, and the formula must parse.
     */
    private fun parseSetAction(json: JsonObject, parentCtx: ResponseScope): VariableUpdateResponse {
        val ctx = parentCtx.getTracker(JsonValues.getRequiredString(json, "id"))
        val variable = variables.getVariable(ctx.namespace, JsonValues.getRequiredString(json, "varName"))
        // Read-only variables are rejected at parse time, so an invalid assignment never reaches
        // run time.
        if (!variable.isEditable) {
            throw AnimationException("Variable is not writable: " + variable.name)
        }

        val formula = JsonValues.getRequiredString(json, "formula")
        // The formula is parsed with this scope as observer; a null result from the parser becomes
        // an exception naming the formula text.
        val expression = ExpressionParser.parse(formula, variables, layers, ctx)
            ?: throw AnimationException("Failed to parse formula: $formula")
        val effect = VariableUpdateResponse(variable, expression, parseDelay(json, ctx), ctx)
        effect.setRepeat(parseRepeat(json, ctx))
        return effect
    }

    /**
     * Builds a reset whose shape depends on "targetType": a layer reset is animated with full
     * timing, while scene and variable resets carry only a delay.
     */
    private fun parseResetAction(json: JsonObject, parentCtx: ResponseScope): SimpleResponse {
        val ctx = parentCtx.getTracker(JsonValues.getRequiredString(json, "id"))
        val typeStr = JsonValues.getString(json, "targetType", null)
        var type: TargetKind? = null
        if (!typeStr.isNullOrEmpty()) {
            try {
                type = TargetKind.valueOf(typeStr)
            } catch (_: IllegalArgumentException) {
                type = null
            }
        }
        if (type == null) {
            throw AnimationException("Json object doesn't have the field: targetType")
        }

        // Every TargetKind constant has a branch, so the when expression needs no else.
        return when (type) {
            TargetKind.LAYER -> {
                val layer = layers.getLayer(json, "layerId", ctx.namespace)
                val interp = parseTiming(json, ctx)
                PropertyBindingEffect(layer, interp, ctx)
            }

            TargetKind.SCENE -> {
                val delay = parseDelay(json, ctx)
                // A scene reset produces an effect with only a delay and scope, and no target
                // object.
                EmptyEffect(delay, ctx)
            }

            TargetKind.VARIABLE -> {
                val variable = variables.getVariable(ctx.namespace, JsonValues.getRequiredString(json, "varName"))
                val delay = parseDelay(json, ctx)
                VariableEffect(variable, delay, ctx)
            }
        }
    }

    /**
     * Returns null unless "repeat" is true; when it is, the interval is always required, and the
     * count is required only for finite repeats.
     */
    private fun parseRepeat(json: JsonObject, observer: ErrorObserver): RepeatSpec? {
        val repeat = JsonValues.getBoolean(json, "repeat", false)!!
        var repeatSpec: RepeatSpec? = null
        if (repeat) {
            val infinite = JsonValues.getBooleanOrNull(json, "repeatInfinite", false)!!
            // An infinite repeat takes the constant NumberExpr(1f, null) as its count and never
            // reads "repeatCount".
            val count = if (infinite) NumberExpr(1f, null) else JsonValues.requireExpression(json, "repeatCount", variables, layers, observer)
            val interval = JsonValues.requireExpression(json, "repeatInterval", variables, layers, observer)
            repeatSpec = RepeatSpec(infinite, count, interval)
        }
        return repeatSpec
    }

    /**
     * Produces delay, duration and easing for animated effects; delay is read first, so an action
     * whose delay fails reports that before any easing or duration problem.
     */
    private fun parseTiming(json: JsonObject, ctx: ErrorObserver): TimingParams {
        val delayExpr = parseDelay(json, ctx)
        val easing = EasingParser.parse(json, null)
        // A finite easing supplies the duration itself, for example a time of 300 gives
        // NumberExpr(0.3), and "duration" is then ignored; otherwise "duration" is required.
        val durationExpr = if (easing.isFinite()) {
            // The easing carries its own time; scale it by 0.001 for the duration
            NumberExpr(easing.time * 0.001f)
        } else {
            JsonValues.requireExpression(json, "duration", variables, layers, ctx)
        }
        return TimingParams(delayExpr, durationExpr, easing)
    }

    /**
     * Every response built here gets its delay through this call, and "delay" is required through
     * requireExpression.
     */
    private fun parseDelay(json: JsonObject, errObserver: ErrorObserver): Expression {
        return JsonValues.requireExpression(json, "delay", variables, layers, errObserver)
    }

    /**
     * Resolves "layerId" in the given namespace for effects that accept any layer type; parsers
     * needing a specific type call getLayer directly and cast.
     */
    private fun findLayer(json: JsonObject, namespace: String): Layer {
        return layers.getLayer(json, "layerId", namespace)
    }

    /**
     * Handles STOP: "targetType" defaults to "LAYER" and only the exact strings "LAYER" and
     * "VARIABLE" are accepted, with the delay read before the target is resolved.
     */
    private fun parseTargetAction(json: JsonObject, parentCtx: ResponseScope): MessageBusResponse {
        val id = JsonValues.getRequiredString(json, "id")
        val ctx = parentCtx.getTracker(id)
        val typeStr = JsonValues.getStringOr(json, "targetType", "LAYER")
        val delay = parseDelay(json, ctx)
        if ("LAYER" == typeStr) {
            val layer = findLayer(json, ctx.namespace)
            return MessageBusResponse(layer, delay, ctx)
        } else if ("VARIABLE" == typeStr) {
            // Variable targets are found by "varName" in the child scope's namespace, the same
            // lookup the SET and RESET parsers use.
            val variableId = JsonValues.getRequiredString(json, "varName")
            val variable = variables.getVariable(ctx.namespace, variableId)
            return MessageBusResponse(variable, delay, ctx)
        } else {
            throw AnimationException("Invalid targetType: $typeStr")
        }
    }
}
