package io.vallavo.core.model

import app.interaction.effect.ActionEffect
import app.model.enums.HapticFeedback
import app.model.enums.InputGesture
import app.model.enums.MessageTarget
import app.engine.core.event.EventQueue
import app.input.touch.KeyCode
import app.input.touch.MessageRef
import app.input.touch.SpeechAction
import app.input.touch.VoiceAction
import app.layer.ChangeTarget
import app.layer.ContainerLayer
import app.layer.ImageLayer
import app.layer.Layer
import app.layer.MediaElement
import app.layer.ShapeLayer2
import app.layer.TextInputElement
import app.layer.constraint.ConstraintManager
import app.trigger.ActionMessage
import app.trigger.ChannelMessage
import app.trigger.BlankMessage
import app.trigger.JumpMessage
import app.trigger.LayerMessage
import app.trigger.LayerOrderMessage
import app.trigger.Message2
import app.trigger.ImmediateMessage
import app.trigger.RawActionMessage
import app.trigger.UriMessage
import app.trigger.VibrateMessage
import app.trigger.VariableMessage
import app.animation.PropertyKey
import app.action.parser.LayerRegistry
import app.scene.player.EngineHandle
import app.scene.player.MessageScheduler
import app.scene.player.ScheduleSpec
import app.trigger2.LayerTrigger
import app.trigger2.Trigger
import app.trigger.input.KeyTrigger
import app.trigger.input.ReturnKeyTrigger
import app.trigger.mouse.LayeredMouseTrigger
import app.sensor.events.Sensor2
import app.sensor.events.ShakeSensor
import app.sensor.events.SoundSensor
import app.sensor.events.SpeakEffect
import app.sensor.events.VoiceEffect
import app.trigger.state.ChainTrigger
import app.trigger.state.ChangeTrigger
import app.trigger.state.ObservingTrigger
import app.trigger.state.OnLoadTrigger
import app.trigger.state.RangeTrigger
import app.trigger.state.ReceiveTrigger
import app.variables.SystemVariables
import app.variables.Variable
import app.variables.VariableEnvironment
import io.vallavo.core.utils.DeferredSet
import io.vallavo.core.utils.UrlNormalizer
import io.vallavo.core.utils.ValueHolder

class Scene(
    id: String,
    name: String,
    thumbnailId: String?,
    style: ColorStyle?,
    layersHolder: LayerRegistry,
    triggers: List<Trigger>,
    varTable: VariableEnvironment,
) {
    fun interface LayerMoveListener {
        fun onLayerMoved(layerName: String, fromIndex: Int, toIndex: Int)
    }

    interface SceneListener {
        fun onFinish()
        fun onUrlOpened(url: String, newWindow: Boolean)
        fun onMessageReceived(channel: MessageTarget, messageRef: MessageRef)
        fun onVibrate(iosVibrateType: HapticFeedback, androidVibrateType: InputGesture)
        fun onVoiceAction(action: VoiceAction)
        fun onLayerTouch(layer: TextInputElement, active: Boolean, time: Long)
        fun onNavigate(transition: SceneTransition)
        fun onSpeechAction(action: SpeechAction)
    }

    private var responded = false

    var listener: SceneListener? = null

    // ── Metadata (immutable after construction) ──
    val sceneId: String = id
    val sceneName: String = name
    val thumbnailId: String? = thumbnailId
    val style: ColorStyle? = style

    // ── Scene graph ──
    private val layerHolder: LayerRegistry = layersHolder
    val variables: VariableEnvironment = varTable
    private val initialNames = mutableSetOf<String>()
    private val moveListeners = mutableSetOf<LayerMoveListener>()

    // ── Triggers (populated by addTrigger) ──
    private val allTriggers = mutableListOf<ValueHolder<Trigger>>()
    private val generalTriggers = mutableListOf<ValueHolder<Trigger>>()
    val elementTriggers = mutableListOf<Sensor2>()
    /** Message receivers, matched by channel, message id and source. */
    private val messageNodes = mutableListOf<ReceiveTrigger>()
    private val repeatNodes = mutableListOf<OnLoadTrigger>()
    /** Chain, range and change triggers. */
    private val animatedNodes = mutableListOf<ObservingTrigger>()
    /** Keypress handlers. */
    private val keyTriggers = mutableListOf<KeyTrigger>()
    private val observers = mutableListOf<ShakeSensor>()
    val dataNodes = mutableListOf<VoiceEffect>()
    val gestureNodes = mutableListOf<SpeakEffect>()

    /** Timed message dispatch. */
    val ticker: MessageScheduler = MessageScheduler(MessageDispatcher())

    // ── Targeted update tracking ──
    //
    // Container layers reported through onReset since the last drain.
    private var pendingLayers = mutableSetOf<ContainerLayer>()

    // All change targets collected from the triggers; built on first access.
    val bindings: Set<ChangeTarget> by lazy {
        val set = mutableSetOf<ChangeTarget>()
        for (e in allTriggers) {
            // Holders with no value are skipped.
            val node = e.value ?: continue
            node.collect(set)
        }
        set
    }

    // ── Observer-driven update hooks ──

    /** Layers with deferred property changes, flushed by [flushDeferred]. */
    private val deferredOps = DeferredSet<Layer>()

    private val layerListener = object : Layer.LayerObserver {
        // A layer is in deferredOps from onPropertyChanging until onPropertyChanged.
        override fun onPropertyChanging(layer: Layer) {
            deferredOps.add(layer)
        }

        override fun onPropertyChanged(layer: Layer) {
            deferredOps.remove(layer)
        }

        override fun onChanged(layer: Layer) {
            try {
                pendingNames.add(layer.qualifiedName)
            } catch (e: NullPointerException) {
                // Layers whose qualified name cannot be resolved yet are skipped.
            }
        }
        override fun onReset(layer: Layer) {
            if (layer is ContainerLayer) {
                pendingLayers.add(layer)
            }
        }
        override fun onMaskChanged(layer: Layer) { }
    }

    // Qualified names of changed layers since the last drain.
    private var pendingNames = mutableSetOf<String>()

    /** Registered (trigger, target) pairs of the observing triggers. */
    private val eventQueue = EventQueue<ObservingTrigger>()

    private val constraintManager: ConstraintManager

    /** Root layer size captured at construction. */
    val width: Float
    val height: Float

    /**
     * The order here matters. initialize() reads the lazy bindings, which walk allTriggers, so it
     * must run after every trigger is added or the cached set would stay incomplete. The
     * constraintManager is built last, on a fully populated scene.
     */
    init {
        // Throws if the registry has no root layer.
        val root = layersHolder.rootLayer!!
        width = root.widthProperty.currentValue
        height = root.heightProperty.currentValue
        // Register layer observer on all layers
        forEachLayer { it.addObserver(layerListener) }
        for (trigger in triggers) addTrigger(trigger)
        resetLayers()
        initialize()
        constraintManager = ConstraintManager(this)
    }

    // ── Layer access ──────────────────────────────────────────────────────

    fun forEachLayer(fn: (Layer) -> Unit) = layerHolder.forEachLayer(fn)
    /**
     * A null name returns null without querying the registry.
     */
    fun findLayer(name: String?): Layer? = if (name == null) null else layerHolder.findById(name)

    val rootLayer: ContainerLayer?
        get() = layerHolder.rootLayer

    val timeline: SystemVariables?
        get() = variables.systemVariables

    val variableList: List<Variable<*>>
        get() = variables.bindableVariables

    /**
     * Drains the changed-layer names and hands the caller the old set, so the caller owns it and
     * later changes go into a fresh set. With includeSiblings, a changed ShapeLayer2 that is a
     * mask also pulls in every sibling after it. For children [a, b, c, d] with b changed, c
     * and d are added.
     */
    fun drainPendingNames(includeSiblings: Boolean = false): Set<String> {
        if (pendingNames.isEmpty()) return emptySet()
        val drained = pendingNames
        pendingNames = mutableSetOf()
        if (includeSiblings) {
            // For each ShapeLayer2 that is a mask, also report the siblings after it.
            var extra: MutableSet<String>? = null
            for (name in drained) {
                val ptp = findLayer(name)
                if (ptp !is ShapeLayer2 || !ptp.isMask) continue
                if (extra == null) extra = mutableSetOf()
                val parent = ptp.parentLayer ?: continue
                // Children before the changed layer are skipped. Only those after it in children2
                // order are collected.
                var found = false
                for (child in parent.children2) {
                    if (child == ptp) {
                        found = true
                        continue
                    }
                    if (found) extra.add(child.qualifiedName)
                }
            }
            // The siblings are gathered in a separate set and merged after the loop, because
            // adding to the set being iterated would throw ConcurrentModificationException.
            if (extra != null) drained.addAll(extra)
        }
        return drained
    }

    fun drainPendingLayers(): Set<ContainerLayer> {
        if (pendingLayers.isEmpty()) return emptySet()
        // Same swap as drainPendingNames: the caller gets the old set.
        val p = pendingLayers
        pendingLayers = mutableSetOf()
        return p
    }

    fun collectReferencedIds(): Set<String> {
        val ids = mutableSetOf<String>()
        for (e in allTriggers) {
            val node = e.value ?: continue
            node.collectKeys(ids)
        }
        return ids
    }

    fun collectImageIds(): Set<String> {
        val names = mutableSetOf<String>()
        forEachLayer { layer ->
            if (layer is ImageLayer) names.add(layer.resourceId)
            layer.label?.let { names.add(it) }
        }
        return names
    }

    /** Resource IDs of the media layers in this scene. */
    fun collectLinkedIds(): Set<String> {
        val links = mutableSetOf<String>()
        forEachLayer { layer ->
            if (layer is MediaElement) links.add(layer.resourceId)
        }
        return links
    }

    /** Dispatch a keypress to matching keyboard nodes (returns if any fired). */
    fun handleKeyPress(keyCode: KeyCode, time: Long): Boolean {
        var fired = false
        // Every key trigger is tried; one firing does not stop the others.
        for (node in keyTriggers) {
            if (node.tryFire(keyCode, time)) fired = true
        }
        return fired
    }

    /** Dispatch an incoming message to matching receive nodes. */
    fun handleMessage(channel: MessageTarget, source: String?, messageId: String, payload: String?, time: Long) {
        // Every matching receiver gets the message, not just the first.
        for (node in messageNodes) {
            if (node.matchesSource(channel, messageId, source)) {
                node.receive(time, payload)
            }
        }
    }

    /** Bind this scene's triggers to the given context. */
    fun bindContext(pieContext: ScheduleSpec) {
        // One handle is shared by the root layer and all general triggers.
        val pie = EngineHandle(pieContext, ticker)
        rootLayer?.applyTriggers(pie)
        for (e in generalTriggers) {
            e.value?.setContext(pie)
        }
    }

    /** True if the root layer has no fill image and a fill opacity above 99. */
    fun isCovering(): Boolean {
        val root = rootLayer ?: return false
        // Any fill image rules out covering. The opacity test is strict: 99.5 passes, 99 does not.
        if (root.fillImageRateProperty.currentValue > 0f) return false
        if (root.fillOpacityProperty.currentValue > 99f) return true
        return false
    }

    /** Fires the observing triggers three times, then the eager on-load triggers. */
    fun update(time: Long) {
        // Three passes over the observing triggers. Each pass dispatches the ticker and drains the
        // root queue, so messages from one pass are applied before the next pass fires.
        for (pass in 0..2) {
            for (node in animatedNodes) {
                // Handled stays true only for the duration of fire.
                node.ctx?.handled = true
                node.fire(time)
                node.ctx?.handled = false
            }
            ticker.dispatch(time)
            rootLayer?.drainDeferredQueue(time)
        }
        // update fires only the eager on-load triggers. updateNodes always fires the non-eager
        // ones and adds the eager ones only when eager is true.
        for (node in repeatNodes) {
            if (node.isEager) node.fire(time)
        }
        ticker.dispatch(time)
        rootLayer?.drainDeferredQueue(time)
    }

    /**
     * Advance animation by one frame.
     * Updates the time variable, dispatches the ticker, fires queued observing triggers and flushes
     * the constraintManager.
     */
    fun advance(time: Long) {
        // Time is divided by 1000, so 1500 becomes 1.5.
        variables.systemVariables?.time?.setValue(time / 1000f)

        ticker.dispatch(time)
        flushDeferred(time)

        // A second dispatch and flush apply what the queued observing triggers just produced,
        // before the constraintManager flushes.
        eventQueue.forEachPending { sensor, value -> sensor.fire(time) }
        ticker.dispatch(time)
        flushDeferred(time)

        constraintManager.flush()
    }

    /**
     * Compaction runs after the walk, not during it.
     */
    private fun flushDeferred(time: Long) {
        if (deferredOps.isNotEmpty()) {
            deferredOps.forEachActive { layer -> layer.drainDeferredQueue(time) }
            deferredOps.compact()
        }
    }

    /** Apply a layer order message — move the layer within its parent. */
    fun handleLayerOrder(message: LayerOrderMessage) {
        val layer = findLayer(message.layerId) ?: return
        val parent = layer.parentLayer ?: return
        val from = parent.children2.indexOf(layer)
        if (from < 0) return
        // A null resolve or an unchanged index leaves the order alone and notifies no listener.
        val to = message.order.nextIndex(from, parent.children2.size) ?: return
        if (to == from) return
        parent.moveChild(from, to)
        // Listeners receive the parent's qualified name, not the moved layer's.
        for (l in moveListeners) l.onLayerMoved(parent.qualifiedName, from, to)
    }

    /** Reset all layers and dynamic state. */
    fun reset() {
        // The ticker is cleared first, so messages scheduled before the reset never fire after it.
        ticker.clearAll()
        rootLayer?.resetState()
        variables.resetNonPersistent()
        for (entry in generalTriggers) {
            entry.value?.reset()
        }
        constraintManager.flush()
    }

    /** Update layer highlight state at a given time. */
    fun updateHighlight(time: Long) {
        rootLayer?.updateHighlight(time)
    }

    /** Fire the observing triggers, then the on-load triggers (the eager ones only if [eager]). */
    fun updateNodes(time: Long, eager: Boolean) {
        for (node in animatedNodes) {
            node.ctx?.handled = true
            node.fire(time)
            node.ctx?.handled = false
        }
        for (node in repeatNodes) {
            if (eager || !node.isEager) node.fire(time)
        }
    }

    // ── Mutation methods ──────────────────────────────────────────────────

    fun addTrigger(trigger: Trigger) {
        when (trigger) {
            is LayerTrigger -> trigger.layer.addTouchTrigger(trigger)
            is LayeredMouseTrigger -> trigger.layer.addTrigger(trigger)
            is ReturnKeyTrigger -> trigger.layer.addTrigger(trigger)
            else -> {
                generalTriggers.add(ValueHolder(trigger))
                // The first matching type wins. A trigger matching two of these types is listed
                // only under the earlier one.
                when (trigger) {
                    is Sensor2 -> elementTriggers.add(trigger)
                    is ReceiveTrigger -> messageNodes.add(trigger)
                    is OnLoadTrigger -> repeatNodes.add(trigger)
                    is ChainTrigger -> animatedNodes.add(trigger)
                    is RangeTrigger -> animatedNodes.add(trigger)
                    is ChangeTrigger -> animatedNodes.add(trigger)
                    is KeyTrigger -> keyTriggers.add(trigger)
                    is ShakeSensor -> observers.add(trigger)
                    is VoiceEffect -> dataNodes.add(trigger)
                    is SpeakEffect -> gestureNodes.add(trigger)
                    else -> {}
                }
            }
        }

        // Runs for every trigger type, including those attached to a layer.
        if (trigger is ObservingTrigger) registerNodeEvents(trigger)

        allTriggers.add(ValueHolder(trigger))
        if (trigger is SoundSensor) { }
        // Remember when any trigger produces an action effect
        trigger.subscribe { arg ->
            if (arg is ActionEffect) responded = true
        }
    }

    /**
     * The registry takes the namespace first, so the arguments are swapped here.
     */
    fun findVariable(name: String, namespace: String = ""): Variable<*>? =
        variables.findVariable(namespace, name)

    // ── Internal ─────────────────────────────────────────────────────────

    private fun resetLayers() {
        layerHolder.forEachLayer { it.resetTouchTriggers() }
    }

    /** Register one (node, target) pair per observed target in the event queue. */
    private fun registerNodeEvents(node: ObservingTrigger) {
        for (te in node.observingTargets) {
            eventQueue.register(node, te)
        }
    }

    /** Collect the initial layer names and register bound property keys on their layers. */
    private fun initialize() {
        initialNames.clear()
        forEachLayer { layer ->
            if (layer.rotation3dProperty.currentValue != 0f) {
                initialNames += layer.qualifiedName
            }
        }
        for (entry in bindings) {
            val layerName = entry.layerId
            val prop = entry.property
            when (prop) {
                PropertyKey.R3 -> initialNames += layerName
                else -> {}
            }
        }
        for (entry in bindings) {
            // Bindings whose layer is not found are skipped.
            val target = findLayer(entry.layerId)
            if (target != null) target.propertyKeys.add(entry.property)
        }
    }

    private inner class MessageDispatcher : MessageScheduler.TaskRunner {
        override fun run(message: Message2, time: Long) {
            when (message) {
                is VariableMessage -> message.onTick(time)
                is JumpMessage -> listener?.onNavigate(message.jumpDef)
                is LayerOrderMessage -> handleLayerOrder(message)
                is BlankMessage -> {
                    // After a reset, only the non-eager on-load triggers fire.
                    reset()
                    updateNodes(time, false)
                }
                is ChannelMessage -> when (message.channel) {
                    MessageTarget.OUTSIDE, MessageTarget.COMPONENT ->
                        handleMessage(message.channel, message.tag, message.messageId, message.payload?.evaluateString(), time)
                    // For SCENE messages the source is dropped, so matching uses a null source.
                    MessageTarget.SCENE ->
                        handleMessage(message.channel, null, message.messageId, message.payload?.evaluateString(), time)
                    MessageTarget.CURRENT ->
                        handleMessage(message.channel, message.tag, message.messageId, message.payload?.evaluateString(), time)
                    else -> listener?.onMessageReceived(message.channel, message.buildInfo())
                }
                is LayerMessage -> {
                    // Returns from handle only; nothing else happens for this message.
                    val layer = message.layer ?: return
                    listener?.onLayerTouch(layer, message.active, time)
                }
                is VibrateMessage -> listener?.onVibrate(message.iosVibrateType, message.androidVibrateType)
                is ActionMessage -> listener?.onSpeechAction(message.action)
                is RawActionMessage -> listener?.onVoiceAction(message.action)
                is ImmediateMessage -> listener?.onFinish()
                is UriMessage -> {
                    val url = UrlNormalizer.normalize(message.uri.evaluateString())
                    // If normalize returns null, the listener is not called.
                    if (url != null) {
                        listener?.onUrlOpened(url, message.flag)
                    }
                }
            }
        }
    }
}
