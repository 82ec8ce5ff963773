/*
 * Turns one trigger's JSON map into a runtime Trigger object and hands it to a callback. The entry
 * point reads the "type" field and sends the same map and namespace to one private builder per
 * trigger kind. Nearly every builder follows the same order: it registers a scene state for the
 * trigger's "id" through the SceneContext, reads responses through the ResponseBuilder, resolves
 * layers or variables through the LayerRegistry and VariableEnvironment, and then builds and
 * configures the trigger. Enum-valued fields are parsed by hand, so some missing or unknown names
 * throw an AnimationException and others fall back to a default. Two companion helpers build
 * change and drag triggers in code, without any JSON.
 */
package app.action.parser

import ui.animation.AnimationException
import app.easing.EasingFactory
import app.input.touch.AlwaysMatcher
import app.input.touch.ContainsPhraseMatcher
import app.input.touch.EmptyTranscriptMatcher
import app.input.touch.ExactPhraseMatcher
import app.input.touch.KeyCode
import app.input.touch.NegatedMatcher
import app.input.touch.TranscriptMatcher
import app.interaction.effect.ResponseList
import app.interaction.effect.SimpleResponse
import app.interaction.behavior.Response as GestureResponse
import app.interaction.behavior.ResponseList as GestureResponseList
import app.layer.Layer
import app.layer.TextInputElement
import app.model.enums.Axis3D
import app.model.enums.MessageTarget
import app.model.enums.OutcomeType
import app.model.enums.SpanEdge
import app.model.enums.SwipeDirection
import app.model.enums.TriggerType
import app.expression.ast.TriggerObserver
import app.expression.ast.SceneContext
import app.settings.JsonMap
import app.trigger2.Trigger
import app.gesture.DoubleTapGesture
import app.gesture.DragRecognizer
import app.gesture.FlingRecognizer
import app.gesture.FreeTransformRecognizer
import app.gesture.LongPressRecognizer
import app.gesture.PinchTrigger
import app.gesture.PullBehavior
import app.gesture.RotateTrigger
import app.gesture.TapBehavior
import app.gesture.TapRecognizer
import app.gesture.TouchDownBehavior
import app.gesture.TouchUpBehavior
import app.trigger.input.FocusTrigger
import app.trigger.input.KeyTrigger
import app.trigger.input.ReturnKeyTrigger
import app.trigger.mouse.MouseOutTrigger
import app.trigger.mouse.MouseOverTrigger
import app.sensor.events.HeadingSensor
import app.sensor.events.LightSensor
import app.sensor.events.ProximitySensor
import app.sensor.events.SoundSensor
import app.sensor.events.SpeakEffect
import app.sensor.events.TiltSensor
import app.sensor.events.VoiceEffect
import app.trigger.state.ChainTrigger
import app.trigger.state.ChangeTrigger
import app.trigger.state.OnLoadTrigger
import app.trigger.state.RangeTrigger
import app.trigger.state.ReceiveTrigger
import app.binding.ValueBinding
import app.binding.VariableBinding
import app.variables.Variable
import app.variables.VariableEnvironment
import io.vallavo.core.model.FontInfo
import io.vallavo.core.utils.Interpolations
import io.vallavo.core.utils.PathUtils
import kotlin.math.max
import kotlin.math.min

/**
 * Parses the JSON representation of a trigger into a [Trigger].
 */
class TriggerParser(
    private val layersHolder: LayerRegistry,
    private val varTable: VariableEnvironment,
    private val responseReader: ResponseBuilder,
    private val sceneObserver: SceneContext,
    private val fonts: Map<String, FontInfo>
) {
    /**
     * Constructs a trigger from the given trigger JSON and passes it to [callback].
     *
     * @param json JSON representation of the trigger
     * @param namespace namespace the trigger belongs to
     * @param callback receives the created trigger
     */
    fun parse(json: JsonMap, namespace: String, callback: (Trigger) -> Unit) {
        // TriggerType.parse receives the required "type" string, so a map without "type" fails
        // here, before any state is registered or any response is read.
        val type = TriggerType.parse(JsonValues.getRequiredString(json, "type"))
        // Each branch returns a fully configured trigger. Any exception from a builder propagates
        // out of parse, so the callback is never invoked with a partial result.
        val trigger : Trigger = when (type) {
            // State
            TriggerType.CHAIN -> parseChain(json, namespace)
            TriggerType.RANGE -> parseRange(json, namespace)
            TriggerType.CHANGE -> parseChange(json, namespace)
            TriggerType.ON_LOAD -> parseOnLoad(json, namespace)
            TriggerType.RECEIVE -> parseReceive(json, namespace)
            // Sensor
            TriggerType.SOUND -> parseSound(json, namespace)
            TriggerType.TILT -> parseTilt(json, namespace)
            TriggerType.COMPASS -> parseCompass(json, namespace)
            TriggerType.LIGHT -> parseLight(json, namespace)
            TriggerType.PROXIMITY -> parseProximity(json, namespace)
            // Keypad
            TriggerType.KEY -> parseKey(json, namespace)
            TriggerType.FOCUS -> parseFocus(json, namespace)
            TriggerType.RETURN_KEY -> parseReturnKey(json, namespace)
            // Audio
            TriggerType.VOICE -> parseVoice(json, namespace)
            TriggerType.SPEAK -> parseSpeak(json, namespace)
            // Touch
            TriggerType.TAP -> parseTap(json, namespace)
            TriggerType.TOUCH_DOWN -> parseTouchDown(json, namespace)
            TriggerType.TOUCH_UP -> parseTouchUp(json, namespace)
            TriggerType.DOUBLE_TAP -> parseDoubleTap(json, namespace)
            TriggerType.LONG_PRESS -> parseLongPress(json, namespace)
            TriggerType.FLING -> parseFling(json, namespace)
            TriggerType.DRAG -> parseDrag(json, namespace)
            TriggerType.PINCH -> parsePinch(json, namespace)
            TriggerType.ROTATE -> parseRotate(json, namespace)
            TriggerType.PULL -> parsePull(json, namespace)
            TriggerType.FREE_TRANSFORM -> parseFreeTransform(json, namespace)
            TriggerType.FORCE_TOUCH -> parseForceTouch(json, namespace)
            // Mouse
            TriggerType.MOUSE_OVER -> parseMouseOver(json, namespace)
            TriggerType.MOUSE_OUT -> parseMouseOut(json, namespace)
            else -> throw AnimationException("Unhandled trigger type: $type")
        }
        // The callback runs synchronously and only once, and only after the whole when expression
        // has succeeded.
        callback(trigger)
    }

    /**
     * Builds a chain trigger over the target that resolveAction picks from the JSON. Its number
     * provider is the value source, and its change observable is the only stream it listens to.
     */
    private fun parseChain( json: JsonMap, namespace: String): ChainTrigger {
        // The state is registered before the responses are read, because the reader receives this
        // observer as an argument.
        val triggerId : TriggerObserver = sceneObserver.createState(namespace, JsonValues.getRequiredString(json, "id"))
        val responseList = responseReader.readSensorResponses(json, triggerId)
        val action = resolveAction(json, namespace)
        return ChainTrigger(triggerId, action.numberProvider, responseList, listOf(action.changeObservable))
    }

    private fun parseProximity(json: JsonMap, namespace: String): ProximitySensor
    {
        val triggerId : TriggerObserver = sceneObserver.createState(namespace, JsonValues.getRequiredString(json, "id"))
        val responseList = responseReader.readResponses(json, triggerId)
        val sensor = ProximitySensor(triggerId, responseList)
        // The "triggerOnProximate" flag falls back to true, so by default the sensor fires when
        // something comes near.
        val enter = JsonValues.getBooleanOrNull(json, "triggerOnProximate", true)!!
        sensor.setTriggerOnProximate(enter)
        return sensor
    }

    private fun parseLight(json: JsonMap, namespace: String): LightSensor
    {
        val triggerId : TriggerObserver = sceneObserver.createState(namespace, JsonValues.getRequiredString(json, "id"))
        val responseList = responseReader.readSensorResponses(json, triggerId)
        return LightSensor(triggerId, responseList)
    }

    private fun parseCompass(json: JsonMap, namespace: String): HeadingSensor
    {
        val triggerId : TriggerObserver = sceneObserver.createState(namespace, JsonValues.getRequiredString(json, "id"))
        val responseList = responseReader.readSensorResponses(json, triggerId)
        return HeadingSensor(triggerId, responseList)
    }

    /**
     * Builds a speech trigger whose event name must be a SpanEdge constant. Transcript conditions
     * apply only to the END edge.
     */
    private fun parseSpeak(json: JsonMap, namespace: String): SpeakEffect
    {
        val triggerId : TriggerObserver = sceneObserver.createState(namespace, JsonValues.getRequiredString(json, "id"))
        var edge: SpanEdge? = null
        val eventName = JsonValues.getString(json, "event", null)
        // A null name, an empty name and a name that is not a SpanEdge constant all leave edge
        // null. All three cases reach the same exception below.
        if (eventName != null && !eventName.isEmpty()) {
            edge = try {
                SpanEdge.valueOf(eventName)
            } catch (ignored: IllegalArgumentException) {
                null
            }
        }
        if (edge == null) throw AnimationException("Json object doesn't have the field: event")
        val responseList = responseReader.readResponses(json, triggerId)
        val matcher: TranscriptMatcher
        // Conditions are read only when the edge is END and "conditionEnabled" is true. For any
        // other edge, or with conditions off, every transcript matches.
        if (edge == SpanEdge.END && JsonValues.getBooleanOr(json, "conditionEnabled", false)) {
            // Only "INCLUDE" and "NOT_INCLUDE" are recognised here. For example, "EXACT" is valid
            // for voice triggers but falls into the match-all branch of this method.
            val condType = JsonValues.getString(json, "conditionType", null)
            matcher =
                if ("INCLUDE" == condType) {
                    // "conditionStrings" is required only once a condition type is chosen. If it
                    // is missing, the failure happens after the responses have already been read.
                    ContainsPhraseMatcher(JsonValues.getRequiredString(json, "conditionStrings"))
                } else if ("NOT_INCLUDE" == condType) {
                    NegatedMatcher(ContainsPhraseMatcher(JsonValues.getRequiredString(json, "conditionStrings")))
                } else {
                    // Any other condition type matches everything
                    AlwaysMatcher
                }
        } else {
            matcher = AlwaysMatcher
        }
        return SpeakEffect(edge, matcher, responseList, triggerId)
    }

    private fun parseSound(json: JsonMap, namespace: String): SoundSensor
    {
        val triggerId : TriggerObserver = sceneObserver.createState(namespace, JsonValues.getRequiredString(json, "id"))
        val responseList = responseReader.readSensorResponses(json, triggerId )
        return SoundSensor(triggerId, responseList)
    }

    /**
     * Builds a voice trigger. Unlike speech, its conditions apply to every OutcomeType event, and
     * it supports a wider set of condition types.
     */
    private fun parseVoice(json: JsonMap, namespace: String): VoiceEffect {
        val triggerId : TriggerObserver = sceneObserver.createState(namespace, JsonValues.getRequiredString(json, "id"))
        // Parse event.
        var edge: OutcomeType? = null
        val eventName = JsonValues.getString(json, "event", null)
        // Any name that OutcomeType.valueOf rejects with IllegalArgumentException is treated like
        // a missing one, and the method throws below.
        if (eventName != null && !eventName.isEmpty()) {
            edge = try {
                OutcomeType.valueOf(eventName)
            } catch (ignored: IllegalArgumentException) {
                null
            }
        }
        if (edge == null) {
            throw AnimationException("Json object doesn't have the field: event")
        }

        val responseList = responseReader.readResponses(json, triggerId)
        // When conditions are off, the matcher accepts every transcript. When they are on, the
        // condition type picks the matcher, and any unknown type also accepts everything.
        val matcher: TranscriptMatcher = if (JsonValues.getBooleanOr(json, "conditionEnabled", false)) {
            when (JsonValues.getString(json, "conditionType", null)) {
                "INCLUDE" -> {
                    ContainsPhraseMatcher(JsonValues.getRequiredString(json, "conditionStrings"))
                }
                "NOT_INCLUDE" -> {
                    // The NOT_ variants wrap the positive matcher in NegatedMatcher instead of
                    // using a separate class. For example, NOT_INCLUDE with "yes" matches every
                    // transcript that INCLUDE with "yes" would reject.
                    NegatedMatcher(ContainsPhraseMatcher(JsonValues.getRequiredString(json, "conditionStrings")))
                }
                "EXACT" -> {
                    ExactPhraseMatcher(JsonValues.getRequiredString(json, "conditionStrings") )
                }
                "NOT_EXACT" -> {
                    NegatedMatcher(ExactPhraseMatcher(JsonValues.getRequiredString(json, "conditionStrings")))
                }
                "NO_MATCH" -> {
                    // "NO_MATCH" needs no "conditionStrings". It uses a dedicated matcher instead
                    // of a phrase.
                    EmptyTranscriptMatcher
                }
                else -> {
                    AlwaysMatcher
                }
            }
        } else {
            AlwaysMatcher
        }

        return VoiceEffect(edge, matcher, responseList, triggerId)
    }

    /**
     * Resolves the binding that a change trigger observes. "targetType" must be "VARIABLE" or
     * "PROPERTY", and any other value throws.
     */
    private fun parseVariable(
        json: JsonMap,
        namespace: String,
        triggerId: TriggerObserver
    ) : VariableBinding<*> {
        val inputType = JsonValues.getRequiredString(json, "targetType")
        if ("VARIABLE" == inputType) {
            // The variable is looked up in the observer's namespace instead of the namespace
            // argument, so the lookup uses whatever namespace createState recorded.
            return varTable.getVariable(triggerId.namespace, JsonValues.getRequiredString(json, "varName"))
        }
        if ("PROPERTY" == inputType) {
            val triggerLayer = layersHolder.getLayer(json, "layerId", namespace)
            val propertyName = JsonValues.getRequiredString(json, "propertyName")
            // The text property is read through its handle and fails if the layer has no such
            // property. All other properties go through getProperty(...).handle.
            if ("text" == propertyName) {
                // A "text" property is found through the layer's findTrigger, and a null result
                // throws. Every other property name is resolved by the registry from "layerId" and
                // "propertyName".
                return (triggerLayer.findTrigger(propertyName)
                    ?: throw AnimationException("No such property $propertyName")).handle
            }
            return layersHolder.getProperty(json, "layerId", "propertyName",
                namespace).handle}
       // The error message re-reads "targetType" from the map instead of reusing inputType. It
       // therefore reports the same value that failed both checks.
       throw AnimationException("Unexpected targetType:${JsonValues.getRequiredString(json, "targetType")}")
    }

    private fun parseTouchUp( json: JsonMap, namespace: String): TouchUpBehavior
    {
        val triggerId : TriggerObserver = sceneObserver.createState(namespace, JsonValues.getRequiredString(json, "id"))
        // Touch-up responses are read before the finger count is applied. The count is set on the
        // finished behavior, not passed to its constructor.
        val behavior = TouchUpBehavior(triggerId, getLayer(json, namespace), responseReader.readResponses(json, triggerId))
        behavior.setFingerCount(fingerCountOf(json))
        return behavior
    }

    private fun parseTouchDown( json: JsonMap, namespace: String): TouchDownBehavior
    {
        val triggerId : TriggerObserver = sceneObserver.createState(namespace, JsonValues.getRequiredString(json, "id"))
        val behavior = TouchDownBehavior(triggerId, getLayer(json, namespace), responseReader.readResponses(json, triggerId))
        behavior.setFingerCount(fingerCountOf(json))
        return behavior
    }

    /**
     * Builds a tilt sensor whose "axis" must name an Axis3D constant. Missing, empty and unknown
     * names all throw.
     */
    private fun parseTilt(json: JsonMap, namespace: String): TiltSensor {
        val triggerId : TriggerObserver = sceneObserver.createState(namespace, JsonValues.getRequiredString(json, "id"))
        val resp = responseReader.readSensorResponses(json, triggerId)
        val axisName = JsonValues.getString(json, "axis", null)
        var axis: Axis3D? = null
        if (axisName != null && !axisName.isEmpty()) {
            axis = try {
                Axis3D.valueOf(axisName)
            } catch (ignored: IllegalArgumentException) {
                null
            }
        }
        if (axis == null) throw AnimationException("Json object doesn't have the field: axis")
        return TiltSensor(triggerId, axis, resp)
    }

    private fun parseTap(json: JsonMap, namespace: String): TapBehavior
    {
        val triggerId : TriggerObserver = sceneObserver.createState(namespace, JsonValues.getRequiredString(json, "id"))
        val responseList = responseReader.readResponses(json, triggerId)
        val trigger = TapBehavior( triggerId, getLayer(json, namespace), responseList )
        trigger.setFingerCount(fingerCountOf(json))
        return trigger
    }

    private fun parseRotate(json: JsonMap, namespace: String): RotateTrigger {
        val triggerId : TriggerObserver = sceneObserver.createState(namespace, JsonValues.getRequiredString(json, "id"))
        // Rotation uses its own response reader, so its responses are not read the same way as tap
        // responses.
        val responseList = responseReader.readRotateResponses(json, triggerId)
        return RotateTrigger( triggerId, getLayer(json, namespace), responseList)
    }

    /**
     * Builds a message receiver. The channel decides whether a sender namespace is recorded, and
     * an optional variable stores the received value.
     */
    private fun parseReceive(json: JsonMap, namespace: String): ReceiveTrigger {
        // Passes true as the third argument to createState, as the range and change builders also
        // do.
        val triggerId : TriggerObserver = sceneObserver.createState(namespace, JsonValues.getRequiredString(json, "id"), true)
        // Parse channel
        var target = MessageTarget.STUDIO
        // The channel falls back to STUDIO when it is missing or empty, and also when
        // MessageTarget.valueOf rejects the name. So a typo never throws here.
        val targetName = JsonValues.getString(json, "channel", null)
        if (targetName != null && !targetName.isEmpty()) {
            target = try {
                MessageTarget.valueOf(targetName)
            } catch (ignored: IllegalArgumentException) {
                MessageTarget.STUDIO
            }
        }

        // Parse channel ID.
        val id = JsonValues.getRequiredString(json, "messageId")

        // Parse the variable that stores the received value.
        var v: Variable<*>? = null
        // The store variable is bound only when "enableValue" is true and "storeVarName" is
        // present. Otherwise v stays null and no value is stored.
        if (JsonValues.getBooleanOr(json, "enableValue", false)) {
            val name = JsonValues.getString(json, "storeVarName", null)
            if (name != null) {
                v = varTable.getVariable(triggerId.namespace, name)
            }
        }

        val responseList = responseReader.readResponses(json, triggerId)

        // Namespace of the sender; null for any other channel.
        var cid: String? = null
        // COMPONENT joins the current namespace with the required "componentInstanceId" through
        // PathUtils.joinPath. CURRENT and OUTSIDE both use the current namespace unchanged, and
        // every other channel, including STUDIO, leaves cid null.
        if (MessageTarget.COMPONENT == target) {
            cid = PathUtils.joinPath(namespace, JsonValues.getRequiredString(json, "componentInstanceId"))
        } else if (MessageTarget.CURRENT == target || MessageTarget.OUTSIDE == target) {
            cid = namespace
        }

        return ReceiveTrigger(
            triggerId,
            target,
            cid,
            id,
            v,
            responseList
        )
    }

    /**
     * Builds a range trigger. The range bounds are parsed with the unit of the resolved target, so
     * the target must be resolved before the range is parsed.
     */
    private fun parseRange(json: JsonMap, namespace: String): RangeTrigger {
        val triggerId : TriggerObserver = sceneObserver.createState(namespace, JsonValues.getRequiredString(json, "id"), true)
        // Parse action.
        val action = resolveAction(json, namespace)
        // The unit is the one reported by the resolved target, so the same range JSON may be read
        // differently for different targets.
        val range = RangeParser.parseRange(json, action.unit)
        val responseList = responseReader.readResponses(json, triggerId)
        return RangeTrigger(
            triggerId, action.numberProvider, range, responseList, listOf(action.changeObservable)
        )
    }

    /**
     * Shared by the chain and range builders. The target comes from JsonValues.getTarget with this
     * parser's layer registry and variable table.
     */
    private fun resolveAction(json: JsonMap, namespace: String) =  JsonValues.getTarget(json, namespace, layersHolder, varTable)


    private fun parseReturnKey(json: JsonMap, namespace: String): ReturnKeyTrigger
    {
        val triggerId : TriggerObserver = sceneObserver.createState(namespace, JsonValues.getRequiredString(json, "id"))
        val layer = layersHolder.getLayer(json, "layerId", namespace)
        // The layer must be a TextInputElement. Any other layer type throws before the responses
        // are read.
        val text = layer as? TextInputElement ?:  throw AnimationException("PPTextInputLayer layer required")
        val responseList = responseReader.readResponses(json, triggerId)
        return ReturnKeyTrigger(triggerId, text, responseList)
    }

    private fun parseFocus(json: JsonMap, namespace: String): FocusTrigger
    {
        val triggerId : TriggerObserver = sceneObserver.createState(namespace, JsonValues.getRequiredString(json, "id"))
        val layer = layersHolder.getLayer(json, "layerId", namespace)
        val text = layer as? TextInputElement ?:  throw AnimationException("PPTextInputLayer layer required")
        // Any "focusType" other than "IN" means focus-out. When the key is absent, the "IN"
        // fallback makes it focus-in.
        val focusIn = "IN" == JsonValues.getString(json, "focusType", "IN")
        val responseList = responseReader.readResponses(json, triggerId)
        return FocusTrigger(triggerId, text, focusIn, responseList)
    }

    private fun parseOnLoad(json: JsonMap, namespace: String): OnLoadTrigger
    {
        val triggerId : TriggerObserver = sceneObserver.createState(namespace, JsonValues.getRequiredString(json, "id"))
        // Two independent flags: "onlyOnReset" falls back to true and "beforeTransition" falls
        // back to false. Both are passed straight to the trigger.
        val loadState = JsonValues.getBooleanOr(json, "onlyOnReset", true )
        val now = JsonValues.getBooleanOr(json, "beforeTransition", false )
        return OnLoadTrigger(triggerId, responseReader.readResponses(json, triggerId), loadState, now )
    }

    private fun parseMouseOver( json: JsonMap, namespace: String): MouseOverTrigger
    {
        val triggerId : TriggerObserver = sceneObserver.createState(namespace, JsonValues.getRequiredString(json, "id"))
        val layer = getLayer(json, namespace)
        val responseList = responseReader.readResponses(json, triggerId)
        return MouseOverTrigger(triggerId, layer, responseList)
    }

    private fun parseMouseOut( json: JsonMap, namespace: String): MouseOutTrigger
    {
        val triggerId : TriggerObserver = sceneObserver.createState(namespace, JsonValues.getRequiredString(json, "id"))
        val layer = getLayer(json, namespace)
        val responseList = responseReader.readResponses(json, triggerId)
        return MouseOutTrigger(triggerId, layer, responseList)
    }

    /**
     * Builds a long-press recognizer. It first sets the finger count, then overrides the press
     * duration only when the JSON provides one.
     */
    private fun parseLongPress( json: JsonMap, namespace: String): LongPressRecognizer {
        val triggerId : TriggerObserver = sceneObserver.createState(namespace, JsonValues.getRequiredString(json, "id"))
        val trigger = LongPressRecognizer(triggerId, getLayer(json, namespace), responseReader.readResponses(json, triggerId))
        trigger.fingerCount = fingerCountOf(json)
        // The recognizer's current durationMs is the fallback for getMillis, so a missing
        // "pressingTime" keeps the constructor's default.
        trigger.durationMs =
            JsonValues.getMillis(json, "pressingTime", trigger.durationMs
            )
        return trigger
    }

    /**
     * Builds a pull behavior. "direction" and "distance" are required, while easing, duration and
     * over-pull mode all fall back to defaults.
     */
    private fun parsePull( json: JsonMap, namespace: String): PullBehavior
    {
        val triggerId : TriggerObserver = sceneObserver.createState(namespace, JsonValues.getRequiredString(json, "id"))
        val layer = getLayer(json, namespace)
        val directionName = JsonValues.getString(json, "direction", null)
        var direction: SwipeDirection? = null
        if (directionName != null && !directionName.isEmpty()) {
            direction =
                try { SwipeDirection.valueOf(directionName)
                } catch (ignored: IllegalArgumentException)
                {
                    null
                }
        }
        if (direction == null) throw AnimationException(
            "Json object doesn't have the field: direction"
        )
        val distance = JsonValues.getRequiredFloat(json, "distance")
        val onSuccess = responseReader.readResponses(json, triggerId)

        // A custom easing is parsed only when "successEasingFunction" exists. Otherwise the named
        // cubic ease-out from EasingFactory is used.
        val easing =
            if (json.has("successEasingFunction"))
                EasingParser.parse(json, "success")
        else
            EasingFactory.instance.forName("EASE_OUT.CUBIC")
        // The duration is an expression evaluated against the variables and layers. When
        // getExpression returns null, a constant formula for 0.2 is used instead.
        val duration =
            JsonValues.getExpression(json, "successDuration",
                varTable, layersHolder, triggerId
            )
                    ?: Interpolations.formulaFor(0.2f)


        val trigger = PullBehavior( triggerId, layer,
            direction, distance, easing, duration, onSuccess )
        // The finger count and over-pull mode are set after construction, so both must be applied
        // before the behavior is returned.
        trigger.setFingerCount(fingerCountOf(json))
        var overPull : PullBehavior.OverPullMode = PullBehavior.OverPullMode.FOLLOW
        val pullName = JsonValues.getString(json, "overPullBehavior", null)
        // Like the channel in parseReceive, an unknown over-pull name falls back to FOLLOW instead
        // of throwing.
        if (pullName != null && !pullName.isEmpty()) {
            overPull = try {
                    PullBehavior.OverPullMode.valueOf(pullName)
            } catch (ignored: IllegalArgumentException)
            {
                PullBehavior.OverPullMode.FOLLOW
            }
        }
        trigger.setOverPullBehavior(overPull)
        return trigger
    }

    /**
     * Pinch triggers read their responses through a dedicated reader and take neither a finger
     * count nor any other option.
     */
    private fun parsePinch( json: JsonMap, namespace: String): PinchTrigger
    {
        val triggerId : TriggerObserver = sceneObserver.createState(namespace, JsonValues.getRequiredString(json, "id"))
        val responseList = responseReader.readPinchResponses(json, triggerId)
        return PinchTrigger(triggerId, getLayer(json, namespace), responseList)
    }

    /**
     * The fling recognizer is built, and its responses are read, before the direction is
     * validated. An invalid direction still throws, after that work has been done.
     */
    private fun parseFling(json: JsonMap, namespace: String): FlingRecognizer {
        val triggerId : TriggerObserver = sceneObserver.createState(namespace, JsonValues.getRequiredString(json, "id"))
        val trigger = FlingRecognizer(triggerId, getLayer(json, namespace), responseReader.readResponses(json, triggerId))
        var direction: SwipeDirection? = null
        val name = JsonValues.getString(json, "direction", null)
        if (name != null && !name.isEmpty()) {
            direction = try {SwipeDirection.valueOf(name)
            } catch (ignored: IllegalArgumentException)
            {
                null
            }
        }
        if (direction == null) throw AnimationException(
            "Json object doesn't have the field: direction"
        )
        trigger.direction = direction
        return trigger
    }

    /**
     * The drag recognizer receives its clamped finger count through the constructor, unlike tap
     * and touch triggers, which take it through a setter afterwards.
     */
    private fun parseDrag(json: JsonMap, namespace: String): DragRecognizer
    {
        val triggerId : TriggerObserver = sceneObserver.createState(namespace, JsonValues.getRequiredString(json, "id"))
        val responseList = responseReader.readDragResponses(json, triggerId)
        return DragRecognizer(triggerId, getLayer(json, namespace), fingerCountOf(json), responseList)
    }


    private fun parseDoubleTap(json: JsonMap, namespace: String): DoubleTapGesture
    {

        val triggerId : TriggerObserver = sceneObserver.createState(namespace, JsonValues.getRequiredString(json, "id"))
        val responseList = responseReader.readResponses(json, triggerId)
        val trigger = DoubleTapGesture(
            triggerId, getLayer(json, namespace), responseList
        )
        trigger.setFingerCount(fingerCountOf(json))
        return trigger
    }

     private fun parseChange(json: JsonMap, namespace: String): ChangeTrigger
     {
        val triggerId : TriggerObserver = sceneObserver.createState(namespace, JsonValues.getRequiredString(json, "id"), true )
        val valueSource = parseVariable(json, namespace, triggerId)
        val responseList = responseReader.readResponses(json, triggerId)
        // The binding and the observed stream come from one VariableBinding, so each change
        // re-reads the same value that fired it.
        return ChangeTrigger(triggerId, ValueBinding(valueSource), responseList, listOf(valueSource.observable()))
    }

    /**
     * The FORCE_TOUCH type is built as a TapRecognizer with responses from readSensorResponses,
     * and it takes no finger count.
     */
    private fun parseForceTouch( json: JsonMap, namespace: String): TapRecognizer
    {
        val triggerId : TriggerObserver = sceneObserver.createState(namespace, JsonValues.getRequiredString(json, "id"))
        val responseList = responseReader.readSensorResponses(json, triggerId)
        return TapRecognizer(
            triggerId, getLayer(json, namespace), responseList
        )
    }

    /**
     * Builds a free-transform recognizer, which reads no responses. Moving, scaling and rotation
     * are each enabled only when their flag is set.
     */
    private fun parseFreeTransform( json: JsonMap, namespace: String): FreeTransformRecognizer {
        val triggerId : TriggerObserver = sceneObserver.createState(namespace, JsonValues.getRequiredString(json, "id"))
        val trigger = FreeTransformRecognizer(triggerId, getLayer(json, namespace))
        // Each of the three flags falls back to false, so an empty map produces a recognizer with
        // every transform turned off.
        val moving = JsonValues.getBoolean(json, "movingEnabled", false)!!
        trigger.moveEnabled = moving
        val scaling = JsonValues.getBoolean(json, "scalingEnabled", false)!!
        trigger.resizeEnabled = scaling
        val rotation = JsonValues.getBoolean(json, "rotationEnabled", false)!!
        trigger.rotateEnabled = rotation
        // Width and height bounds each come from a pair of keys read by JsonValues.getRange.
        trigger.widthBounds = (
            JsonValues.getRange(
                json,
                "minWidth",
                "maxWidth"
            )
        )
        trigger.heightBounds = JsonValues.getRange(json, "minHeight", "maxHeight")
        return trigger
    }

     /**
      * Builds a key trigger. The responses are read before the key name is checked.
      */
     private fun parseKey(json: JsonMap, namespace: String): KeyTrigger
     {
        val triggerId : TriggerObserver = sceneObserver.createState(namespace, JsonValues.getRequiredString(json, "id"))
        val responseList = responseReader.readResponses(json, triggerId)
        val keyName = JsonValues.getRequiredString(json, "key")
        // KeyCode.fromName returns null for names it does not know, and that null becomes an
        // AnimationException naming the key.
        val key = KeyCode.fromName(keyName)
        if (key != null) {
            return KeyTrigger(triggerId, responseList, key)
        } else {
            throw AnimationException("Unknown key value: $keyName")
        }
    }

    /**
     * Every gesture and mouse builder resolves its target layer through "layerId" in the current
     * namespace.
     */
    private fun getLayer( json: JsonMap, namespace: String): Layer {
        return layersHolder.getLayer(json, "layerId", namespace)
    }

    /**
     * Holds the finger-count helper and the two code-only factories.
     */
    companion object {
        // Clamped to 1..5 fingers.
        private fun fingerCountOf(json: JsonMap): Int {
            // The default is 1 finger. The result is clamped to between 1 and 5: for example, 0
            // becomes max(0,1)=1, 7 becomes min(7,5)=5, and 3 stays 3.
            val fingerCount = JsonValues.getInt(json, "fingerCount",
                        1)!!
            return min(max(fingerCount, 1), 5)
        }

        /**
         * A shortcut method to create a change trigger which observes a variable.
         *
         * @param variable Variable to observe
         * @param response the response to run
         * @return the change trigger observing the variable.
         */
        fun variableChange(variable: Variable<*>, response: SimpleResponse): ChangeTrigger
        {
            // Wraps the single response in a new ResponseList. The variable serves as both the
            // value binding and the only observed stream.
            val agents = ResponseList()
            agents.addResponse(response)
            // Passes null for the trigger observer, since no scene state is registered for this
            // trigger.
            return ChangeTrigger(null, ValueBinding(variable), agents,
                listOf(variable.observable())
            )
        }

        /**
         * Builds a one-finger drag recognizer on the given layer with no scene state, copying the
         * responses in list order.
         */
        fun layerTrigger(layer: Layer, responses: List<GestureResponse>): DragRecognizer
        {
            val agentList = GestureResponseList()
            for(agent in responses)
                agentList.addResponse(agent)
            return DragRecognizer(null, layer, 1, agentList)
        }
    }
 }
