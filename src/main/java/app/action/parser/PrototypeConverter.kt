/*
 * Turns one scene's JSON into a runnable Scene. convert builds the layer tree, gathers variables,
 * and adds label layers for variables that show labels. It then parses interactions into triggers,
 * appends the optional reset gestures and the label and formula triggers, and reads the status bar
 * style. The steps share one LayerRegistry built on the root layer and one VariableEnvironment,
 * and their order matters: label layers must be registered before bindVariables looks them up, and
 * triggers are parsed against that registry and environment. Bad layers, triggers, variables and
 * formulas are mostly logged and skipped, so one bad entry does not stop the scene from loading.
 */
package app.action.parser

import ui.animation.AnimationException
import app.binding.BindingList
import app.binding.ValueBinding
import app.binding.VariableBinding
import app.model.enums.HorizontalAlign
import app.model.enums.SizingMode
import app.model.enums.StrokeAlignment
import app.model.enums.VerticalAlign
import app.expression.ExpressionParser
import app.expr.functions.FunctionLibrary
import app.expr.functions.FunctionRegistry
import app.layout.Color2 as Color
import app.settings.JsonMap
import app.layer.ContainerLayer
import app.layer.TextLayer
import app.layer.TextStyle
import io.vallavo.core.model.ColorStyle
import io.vallavo.core.model.FontInfo
import io.vallavo.core.model.PPPieModel
import io.vallavo.core.model.PieLoadOptions
import io.vallavo.core.model.Scene
import app.interaction.effect.ResetEffect
import app.interaction.effect.ResponseList
import app.interaction.effect.TextResponse
import app.interaction.effect.VariableUpdateResponse
import app.expression.ast.ErrorNotifier
import app.expression.ast.Expression
import app.expression.ast.NamedVariableExpression
import app.expression.ast.SceneContext
import app.expression.ast.VariableExpression
import app.trigger2.Trigger
import app.trigger.state.ChangeTrigger
import app.trigger.state.OnLoadTrigger
import app.gesture.DoubleTapGesture
import app.gesture.TapBehavior
import app.sensor.events.ShakeSensor
import io.vallavo.core.utils.Interpolations
import io.vallavo.core.utils.Logger
import app.variables.SystemVariables
import app.variables.Variable
import app.variables.VariableEnvironment
import app.variables.VariableRegistry

/**
 * Holds what every convert call shares. componentInflater supplies each scene's component
 * interactions and variables, and prototype gives the design size of the root layer. listener is
 * told of each new root layer, and pieObserver goes into each SceneContext. gestureOptions picks
 * which reset triggers are added, isMaster goes to LayerFactory, and ignoreVisibility goes to
 * VariableParser.
 */
class PrototypeConverter(
    private val componentInflater: ComponentRegistry,
    private val prototype: PPPieModel,
    private val listener: PathListener?,
    private val pieObserver: ErrorNotifier,
    private val gestureOptions: PieLoadOptions,
    private val isMaster: Boolean,
    private val ignoreVisibility: Boolean
) {
    companion object {
        /**
         * Returns a style only when useSystemStatusBar is true and all four color and opacity keys
         * are present. A missing key in that case returns null through the elvis returns, just as
         * a false or absent flag does. For example, a scene with the flag true but no
         * statusBarBackgroundOpacity gets null.
         */
        fun parseStatusBar(json: JsonMap): ColorStyle? {
            val useSystemStatusBar = JsonValues.getBooleanOr(json, "useSystemStatusBar", false)
            return if (useSystemStatusBar) {
                val statusBarForegroundColor =
                    JsonValues.getColor(json, "statusBarForegroundColor") ?: return null
                val statusBarForegroundOpacity =
                    JsonValues.getFloat(json, "statusBarForegroundOpacity", null) ?: return null
                val statusBarBackgroundColor =
                    JsonValues.getColor(json, "statusBarBackgroundColor") ?: return null
                val statusBarBackgroundOpacity =
                    JsonValues.getFloat(json, "statusBarBackgroundOpacity", null) ?: return null
                ColorStyle(
                    statusBarForegroundColor,
                    statusBarForegroundOpacity,
                    statusBarBackgroundColor,
                    statusBarBackgroundOpacity
                )
            } else {
                null
            }
        }
    }

    /**
     * A single instance per converter, so every scene this object converts gets the same
     * SystemVariables in its VariableEnvironment.
     */
    private val systemVariables = SystemVariables()

    /**
     * Appends triggers to the given list for each variable in the environment. A label variable
     * gets a trigger that rewrites its label text on change, plus a trigger on the label layer
     * itself. A variable with a non-empty alias formula gets a trigger that recomputes its value.
     */
    private fun bindVariables(
        sceneContext: SceneContext, namespace: String, variableEnv: VariableEnvironment,
        layerRegistry: LayerRegistry, triggers: MutableList<Trigger>, fonts: Map<String, FontInfo>
    ) {
        variableEnv.forEachVariable { variable ->
            if (variable.showLabel) {
                // Keep the variable's label layer in sync with its value
                val key = formatVariableKey(variable)
                // This relies on addVariableLayers having registered a TextLayer under
                // formatVariableKey for every showLabel variable. If the lookup finds nothing or
                // finds another layer type, the cast throws, and nothing in this method catches
                // it.
                val layer = layerRegistry.findByNamespace(namespace, key) as TextLayer
                // This response writes the variable's current value as the label layer's text, and
                // the variable-change trigger below fires it.
                val textResponse =
                    TextResponse(layer, TextStyle(), fonts, Interpolations.zeroFormula, null)
                textResponse.setText(
                    NamedVariableExpression(VariableExpression(variable, null)))
                triggers.add(
                    TriggerParser.variableChange(variable, textResponse)
                )

                // A second trigger, bound to the label layer, carries the response ResponseParser
                // builds for that layer.
                val response = ResponseParser.createLayerResponse(layer)
                triggers.add(TriggerParser.layerTrigger(layer, listOf(response)))
            }

            val formula = variable.alias
            if (!formula.isNullOrEmpty()) {
                // Both ids combine the namespace and the variable name, so same-named variables in
                // different namespaces get separate trackers. The state itself is keyed by the
                // variable's own namespace.
                val componentId = "detect-formula-var-$namespace/${variable.name}"
                val assignId = "assign-formula-var-$namespace/${variable.name}"
                val responseTracker = sceneContext.createState(variable.namespace, componentId).getTracker(assignId)
                // A formula that fails to parse is logged and dropped, which leaves the variable
                // with no formula trigger. A null parse result is dropped without a log.
                try {
                    val expr = ExpressionParser.parse(
                        formula, variableEnv, layerRegistry, responseTracker
                    )
                    if (expr != null) {
                        val node = createFormulaNode(variable, expr)
                        triggers.add(node)
                    }
                } catch (e: Exception) {
                    Logger.warn("Ignoring variable formula due to parse error: ${e.message}")
                }
            }
        }
    }

    /** Adds a text layer showing the value of each such variable to the root layer. */
    private fun addVariableLayers(
        containerLayer: ContainerLayer,
        variableEnv: VariableEnvironment,
        layerRegistry: LayerRegistry
    ) {
        // The second TextLayer argument is formatVariableKey, the same key bindVariables later
        // finds in the registry under the empty namespace.
        variableEnv.forEachVariable { variable ->
            if (variable.showLabel) {
                // The label is positioned from the variable's labelX and labelY.
                val layer = TextLayer("", formatVariableKey(variable), containerLayer).apply {
                    xProperty.setDefault(variable.labelX)
                    yProperty.setDefault(variable.labelY)
                    heightProperty.setDefault(33f)
                    widthProperty.setDefault(1f)
                    textColorProperty.setColorImmediate(Color(0, 0, 255))
                    textOpacityProperty.setDefault(100f)
                    // The starting text is the variable's value at build time. Later changes reach
                    // the layer through the TextResponse trigger set up in bindVariables.
                    style.text = NamedVariableExpression(VariableExpression(variable, null)).evaluateString()
                    style.textAlign = HorizontalAlign.LEFT
                    style.verticalAlign = VerticalAlign.MIDDLE
                    style.lineHeight = 1f
                    style.fontFamily = "SYSTEM_DEFAULT-Regular"
                    style.fontSize = 15f
                    setPaddingLeft(7f)
                    setPaddingTop(7f)
                    setPaddingRight(7f)
                    setPaddingBottom(7f)
                    fillColorProperty.setColorImmediate(Color(91, 204, 101))
                    fillOpacityProperty.setDefault(95f)
                    radiusTopLeftProperty.setDefault(2f)
                    radiusTopRightProperty.setDefault(2f)
                    radiusBottomRightProperty.setDefault(2f)
                    radiusBottomLeftProperty.setDefault(2f)
                    borderColorProperty.setColorImmediate(Color(0, 0, 0))
                    borderWidthProperty.setDefault(1f)
                    borderOpacityProperty.setDefault(10f)
                    borderPosition = StrokeAlignment.INSIDE
                    sizeMode = SizingMode.AUTO_WIDTH
                    setAutoSizeEnabled(true)
                    commitBorderPosition()
                }
                containerLayer.addChild(layer)
                layerRegistry.addLayer(layer)
            }
        }
    }


    /**
     * Collects the variable binding of every node in the expression tree, and LinkedHashSet keeps
     * first-seen order while dropping duplicates. With no bindings, the update runs from an
     * on-load trigger. Otherwise a ChangeTrigger watches each binding's observable and reruns the
     * update. For example, a formula that reads a once and b twice yields two bindings and one
     * ChangeTrigger with two observables.
     */
    private fun createFormulaNode(variable: Variable<*>, expression: Expression): Trigger {
        val sensors: MutableSet<VariableBinding<*>> = LinkedHashSet()
        expression.forEachNode { expr ->
            val binding = expr.getVariableBinding()
            if (binding != null) {
                sensors.add(binding)
            }
        }
        val value = VariableUpdateResponse(variable, expression, Interpolations.zeroFormula, null)
        return if (sensors.isEmpty()) {
            OnLoadTrigger(null, ResponseList(value), true, true)
        } else {
            val bindings = BindingList(sensors.map { ValueBinding(it, true) })
            val responses = ResponseList(value)
            val actions = sensors.map { it.observable() }
            ChangeTrigger(null, bindings, responses, actions)
        }
    }

    /**
     * Prefixes the name, so a variable named score gets the key _VAR_score. Two variables with the
     * same name map to the same key.
     */
    private fun formatVariableKey(variable: Variable<*>): String {
        return "_VAR_${variable.name}"
    }

    /**
     * Each reset trigger gets its own ResponseList holding a single ResetEffect.
     */
    private fun createShakeReset(): ShakeSensor {
        return ShakeSensor(ResponseList().apply {
            addResponse(
                ResetEffect()
            )
        })
    }

    /**
     * The reset is attached to the root layer as a two-finger double tap, and is marked both
     * active and enabled when built.
     */
    private fun createDoubleTapReset(rootLayer: ContainerLayer): DoubleTapGesture {
        return DoubleTapGesture(null, rootLayer, ResponseList().apply {
            addResponse(
                ResetEffect()
            )
        }).apply {
            setActive(true)
            setEnabled(true)
            setFingerCount(2)
        }
    }

    /**
     * Built like the double-tap reset, but as a TapBehavior with three fingers.
     */
    private fun createTapReset(rootLayer: ContainerLayer): TapBehavior {
        return TapBehavior(null, rootLayer, ResponseList().apply {
            addResponse(
                ResetEffect()
            )
        }).apply {
            setActive(true)
            setEnabled(true)
            setFingerCount(3)
        }
    }

    /**
     * The root layer clips its children, is sized to the prototype's design width and height, and
     * takes its fill from the scene JSON. Each entry in layers is created through LayerFactory
     * under a LayerInstance for this scene with an empty namespace. A null result is skipped, and
     * a thrown exception is logged and skipped, so the remaining layers still load.
     */
    private fun buildRootLayer(sceneJson: JsonMap, sceneId: String, fonts: Map<String, FontInfo>): ContainerLayer {
        val layerFactory = LayerFactory(componentInflater, isMaster, fonts)
        val rootLayer = ContainerLayer("", "_ROOT_", null).apply {
            isClipEnabled = true
            widthProperty.setDefault(prototype.designWidth)
            heightProperty.setDefault(prototype.designHeight)
            layerFactory.applyFill(this, sceneJson)
        }

        val rootInstance = LayerInstance(sceneId, "", rootLayer)
        val layers = JsonValues.getObjectList(sceneJson, "layers")
        for (layerJson in layers) {
            try {
                val layer = layerFactory.createLayer(layerJson, rootInstance)
                if (layer != null) {
                    rootLayer.addChild(layer)
                }
            } catch (e: Exception) {
                Logger.warn("Ignoring invalid layer: ${e.message}")

            }
        }
        // This runs once, after all children are added, so every layer that parsed gets its mask.
        rootLayer.assignMasks()
        return rootLayer
    }

    /**
     * A disabled entry is skipped before its type is read, and if it is a group, its nested
     * triggers are skipped too. A group is flattened recursively into the same sink with the same
     * namespace, so nesting works to any depth. The type is read with getRequiredString outside
     * the try, so a missing type is not caught here.
     */
    private fun applyTrigger(
        triggerJson: JsonMap,
        triggerParser: TriggerParser,
        namespace: String,
        sink: (Trigger) -> Unit
    ) {
        if (JsonValues.getBooleanOr(triggerJson, "disabled", false)) {
            return
        }
        if (JsonValues.getRequiredString(triggerJson, "type") == "xid_trigger_group") {
            JsonValues.getObjectList(triggerJson, "triggers").forEach {
                applyTrigger(it, triggerParser, namespace, sink)
            }
        } else {
            try {
                triggerParser.parse(triggerJson, namespace, sink)
            } catch (e: Exception) {
                Logger.debug("Ignoring invalid trigger: ${e.message} ${triggerJson.getType()}")
            }
        }
    }

    private fun collectInteractions(
        sceneContext: SceneContext, sceneJson: JsonMap, layerRegistry: LayerRegistry,
        variableEnv: VariableEnvironment, componentInflater: ComponentRegistry,
        fonts: Map<String, FontInfo>
    ): MutableList<Trigger> {
        // Scene-level interactions are parsed first with the empty namespace, then the component
        // interactions for this scene with each component's namespace. The returned list keeps
        // that order.
        val responseBuilder = ResponseBuilder(layerRegistry, variableEnv, fonts)
        val triggerParser =
            TriggerParser(layerRegistry, variableEnv, responseBuilder, sceneContext, fonts)
        val triggers = mutableListOf<Trigger>()
        val interactions = JsonValues.getObjectList(sceneJson, "interactions")
        interactions.forEach { interaction ->
            applyTrigger(interaction, triggerParser, "", triggers::add)
        }
        componentInflater.forEachInteraction(sceneContext.sceneId) { interaction, namespace ->
            applyTrigger(interaction, triggerParser, namespace, triggers::add)
        }
        return triggers
    }

    /**
     * The result lists global variables first, then the scene's own variables, then component
     * variables. Entries that throw AnimationException are logged and skipped, while other
     * exceptions reach the caller.
     */
    private fun collectVariables(
        sceneId: String, sceneJson: JsonMap, globalVarTable: VariableRegistry, ignoreVisibility: Boolean
    ): MutableList<Variable<*>> {
        val allVariables = mutableListOf<Variable<*>>()

        // This is null when the scene JSON has no id entry. In that case the main-scene branch is
        // taken only if mainSceneId is also null.
        val sceneMainId = JsonValues.getString(sceneJson, "id", null)
        // The main scene uses the global variable objects directly. Other scenes use the result of
        // copyForScene for each one, with showLabel, labelX and labelY carried over explicitly.
        if (globalVarTable.mainSceneId == sceneMainId) {
            globalVarTable.getGlobalVariables().forEach(allVariables::add)
        } else {
            val global = globalVarTable.getGlobalVariables().map {
                val child = it.copyForScene(globalVarTable.mainSceneId, "", it.name)
                child.showLabel = it.showLabel
                child.labelX = it.labelX
                child.labelY = it.labelY
                child
            }
            global.forEach(allVariables::add)
        }
        // Scene variables are parsed with the empty namespace and no scene id. Component variables
        // pass the namespace and scene id supplied by componentInflater.
        val variableParser = VariableParser(globalVarTable, ignoreVisibility)
        val localVariables = JsonValues.getObjectList(sceneJson, "variables")
        localVariables.forEach { variable ->
            try {
                allVariables.add(
                    variableParser.parse(
                        variable, "", null
                    )
                )
            } catch (e: AnimationException) {
                Logger.debug("Ignoring invalid variable: ${e.message}")
            }
        }
        componentInflater.forEachVariable(sceneId) { json, namespace, sceneId ->
            try {
                val variable_ = variableParser.parse(
                    json,
                    namespace,
                    sceneId
                )
                // Component variables get showLabel false, so addVariableLayers and bindVariables
                // never give them a label layer.
                variable_.showLabel = false
                allVariables.add(variable_)
            } catch (e: AnimationException) {
                Logger.debug("Ignoring invalid variable: ${e.message}")
            }
        }
        return allVariables
    }

    /**
     * The order of steps matters. The listener sees the root layer before the label layers are
     * added. The function registry and the environment are built on this scene's layer registry.
     * Label layers exist before interactions are parsed, and bindVariables runs after the reset
     * gestures, so its triggers come last in the list.
     */
    fun convert(sceneJson: JsonMap, globalVarTable: VariableRegistry, fonts: Map<String, FontInfo>): Scene {
        // Only the id is required here. name falls back to an empty string and thumbnailId to
        // null.
        val sceneId = JsonValues.getRequiredString(sceneJson, "id")
        val sceneName = JsonValues.getStringOr(sceneJson, "name", "")
        val sceneThumbnailId = JsonValues.getString(sceneJson, "thumbnailId", null)
        val rootLayer = buildRootLayer(sceneJson, sceneId, fonts)
        listener?.accept(sceneId, rootLayer, prototype)

        val layerRegistry = LayerRegistry(rootLayer)
        // Functions are registered against this scene's layer registry, so each scene gets its own
        // FunctionRegistry.
        val functionRegistry = FunctionRegistry().apply {
            FunctionLibrary.registerAll(this, layerRegistry)
        }

        val allVariables = collectVariables(sceneId, sceneJson, globalVarTable, ignoreVisibility)

        val variableEnv = VariableEnvironment(allVariables, functionRegistry, systemVariables)
        addVariableLayers(rootLayer, variableEnv, layerRegistry)
        val sceneContext = SceneContext(pieObserver, sceneId)

        val allTriggers = collectInteractions(
            sceneContext, sceneJson, layerRegistry, variableEnv, componentInflater, fonts
        )
        // Each gesture option adds at most one reset trigger, and they are added after every
        // parsed interaction.
        if (gestureOptions.isDoubleTapEnabled()) {
            allTriggers.add(createDoubleTapReset(rootLayer))
        }
        if (gestureOptions.isTapEnabled()) {
            allTriggers.add(createTapReset(rootLayer))
        }
        if (gestureOptions.isShakeEnabled()) {
            allTriggers.add(createShakeReset())
        }

        bindVariables(sceneContext, "", variableEnv, layerRegistry, allTriggers, fonts)

        // The status bar style is read from the same scene JSON and is null unless the system
        // status bar is on and fully specified.
        val style = parseStatusBar(sceneJson)
        return Scene(sceneId, sceneName, sceneThumbnailId, style, layerRegistry, allTriggers, variableEnv)
    }
}
