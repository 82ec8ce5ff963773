/*
 * Plays a PPPieModel by entering an initial scene, then advancing it and every secondary scene on
 * each update call while handling jumps and transitions between scenes. Scene callbacks reach the
 * PlayerListener delegate through one shared sceneListener, and touch, key, keyboard and message
 * input go to whichever scene is currently entered. A navigation request only stores the jump, and
 * the next update applies it, so scene switches happen inside update rather than inside a scene
 * callback. Per-scene helpers for touch, sensors, voice and speech are rebuilt on entering a scene
 * and dropped on exit. Call start before update, and call stop to report every live scene as
 * exited.
 */
package app.scene.player

import app.action.parser.StatusBarRenderer
import app.input.touch.Dispatcher
import app.input.touch.KeyCode
import app.input.touch.KeyboardHeightController
import app.input.touch.MessageRef
import app.input.touch.SceneInitializer
import app.input.touch.SensorManager2
import app.input.touch.SensorTracker
import app.input.touch.SpeechAction
import app.input.touch.SpeechController
import app.input.touch.SpeechInterface
import app.input.touch.TextInputFocusChange
import app.input.touch.TouchRouter
import app.input.touch.TouchTracker
import app.input.touch.VoiceAction
import app.input.touch.VoiceController
import app.input.touch.VoiceInterface
import app.layer.TextInputElement
import app.model.enums.HapticFeedback
import app.model.enums.InputGesture
import app.model.enums.MessageTarget
import app.transition.SceneTransition
import app.transition.TransitionFactory
import app.variables.NumberVariable
import io.vallavo.core.model.SceneTransition as JumpDefinition
import io.vallavo.core.model.PPPieModel
import io.vallavo.core.model.Scene
import io.vallavo.core.model.Scene.SceneListener
import io.vallavo.core.utils.DeviceUtils
import io.vallavo.core.utils.Logger
import io.vallavo.core.utils.TaskDispatcher

/**
 * active sets the enabled state of each newly created TouchRouter. A null voiceInterface turns off
 * voice handling, while speechInterface goes to SpeechController even when it is null.
 */
class ScenePlayer(
    private val pie: PPPieModel,
    private val initialScene: Scene,
    private val clock: Timeline,
    private val delegate: PlayerListener,
    private var active: Boolean,
    private val sensorManager: SensorManager2,
    voiceInterface: VoiceInterface?,
    speechInterface: SpeechInterface?,
) {
    /**
     * Receives what the player passes to the host: scene callbacks forwarded by sceneListener,
     * plus the entering, exiting and loading of scenes.
     */
    interface PlayerListener {
        fun onReady()
        fun onUrlOpened(url: String, newWindow: Boolean)
        fun onMessage(channel: MessageTarget, message: MessageRef)
        fun onVibrate(iosVibrateType: HapticFeedback, androidVibrateType: InputGesture)
        fun onSceneLoaded(scene: Scene)
        /**
         * replace is false only when a jump uses a transition that keeps the old scene visible;
         * start always passes true.
         */
        fun onSceneEntered(scene: Scene, replace: Boolean)
        fun onSceneExited(scene: Scene)
    }

    /**
     * A polled TaskDispatcher that stores each task with an absolute due time. Tasks run only when
     * runDueTasks is called from update, so a task runs at the first update at or after its due
     * time.
     */
    class PendingTaskQueue : TaskDispatcher {
        private val tasks = mutableListOf<Pair<() -> Unit, Long>>()

        override fun cancel(runnable: () -> Unit) {
            val iter = tasks.listIterator()
            while (iter.hasNext()) {
                val pair = iter.next()
                // Uses identity (===), so only the same function instance matches, and every
                // queued entry of that instance is removed.
                if (pair.first === runnable) {
                    iter.remove()
                }
            }
        }

        override fun post(task: () -> Unit) {
            postDelayed(task, 0)
        }

        override fun postDelayed(runnable: () -> Unit, delayMillis: Int) {
            // Example: a task posted at time 5000 with delay 300 is due at 5300 and runs on the
            // first runDueTasks call that reads 5300 or later.
            tasks.add(Pair(runnable, DeviceUtils.getTimeMillis() + delayMillis))
        }

        fun runDueTasks() {
            // Iterates a snapshot, so tasks can post or cancel during the loop. A task posted here
            // waits for the next call, and remove returning false skips a task that an earlier
            // task in the same pass cancelled.
            for (pair in tasks.toList()) {
                if (DeviceUtils.getTimeMillis() >= pair.second && tasks.remove(pair)) {
                    pair.first()
                }
            }
        }
    }

    private var currentScene: Scene? = null
    /**
     * Starts at clock.elapsed, which is the time start() enters the initial scene with. update()
     * overwrites it on every tick.
     */
    private var currentTime: Long = clock.elapsed
    private var touchRouter: TouchRouter? = null
    private var sensorSession: SensorTracker? = null
    private var pendingTransition: SceneTransition? = null
    /**
     * Set by onNavigate and consumed by update. A second navigation before the next update
     * replaces the first.
     */
    private var pendingJump: JumpDefinition? = null
    /**
     * Focus changes posted here reach keyboardHeightController through EventForwarder.
     */
    val sceneEventDispatcher: Dispatcher<TextInputFocusChange> =
        Dispatcher(EventForwarder())
    /**
     * A stack of scene ids. A forward jump pushes the scene it leaves, and "!BACK!" pops the most
     * recent id.
     */
    private val history: MutableList<String> = mutableListOf()
    private val taskQueue: PendingTaskQueue = PendingTaskQueue()

    /**
     * Attached to the entered scene and to each secondary scene. It is also attached briefly to a
     * jump target during its first update.
     */
    private val sceneListener: SceneListener = object : SceneListener {
        override fun onFinish() {
            delegate.onReady()
        }

        override fun onUrlOpened(url: String, newWindow: Boolean) {
            delegate.onUrlOpened(url, newWindow)
        }

        override fun onMessageReceived(channel: MessageTarget, message: MessageRef) {
            delegate.onMessage(channel, message)
        }

        override fun onVibrate(iosVibrateType: HapticFeedback, androidVibrateType: InputGesture) {
            delegate.onVibrate(iosVibrateType, androidVibrateType)
        }

        override fun onSpeechAction(action: SpeechAction) {
            speechController.onAction(action)
        }

        override fun onLayerTouch(node: TextInputElement, shown: Boolean, timeMillis: Long) {
            keyboardHeightController.setActiveLayer(node, shown, timeMillis)
        }

        override fun onNavigate(jump: JumpDefinition) {
            // Only records the jump; the next update applies it.
            pendingJump = jump
        }

        override fun onVoiceAction(action: VoiceAction) {
            voiceController?.onAction(action)
        }
    }

    /**
     * Gathers the keyboardHeight variable of every scene whose timeline has one and skips the
     * others. It is given taskQueue, so anything it posts runs from update.
     */
    private val keyboardHeightController: KeyboardHeightController = run {
        val controllers = mutableListOf<NumberVariable>()
        for (scene in pie.scenes) {
            val inputController =
                scene.timeline?.keyboardHeight ?: continue
            controllers.add(inputController)
        }
        KeyboardHeightController(controllers, taskQueue)
    }
    /**
     * With no voiceInterface this stays null, and every voice call below becomes a no-op.
     */
    private var voiceController: VoiceController? = voiceInterface?.let { VoiceController(it, clock) }
    private val speechController = SpeechController(speechInterface, clock)

    /**
     * FocusedIn marks the layer as shown and FocusedOut as hidden. Any other event is only logged.
     */
    private fun dispatchSceneEvent(event: TextInputFocusChange, time: Long) {
        Logger.debug("Handling PiePlayerEvent ${event.describe()}")
        if (event is TextInputFocusChange.FocusedOut) {
            keyboardHeightController.setActiveLayer(event.layer, false, time)
        } else if (event is TextInputFocusChange.FocusedIn) {
            keyboardHeightController.setActiveLayer(event.layer, true, time)
        }
    }

    init {
        for (scene in pie.scenes) {
            // Every scene starts from its reset state when the player is built, before any scene
            // is entered.
            scene.reset()
        }
    }

    /**
     * Tells the delegate first, then removes the scene from the pie.
     */
    private fun notifySceneStopped(scene: Scene) {
        delegate.onSceneExited(scene)
        pie.removeScene(scene)
    }

    private fun notifySceneStarted(scene: Scene, replace: Boolean) {
        delegate.onSceneEntered(scene, replace)
        pie.addScene(scene, replace)
    }

    /**
     * Makes the scene current and builds fresh per-scene helpers. rewind is true only when start()
     * enters the initial scene. The touch router takes the current active flag.
     */
    private fun enterScene(scene: Scene, timeMillis: Long, rewind: Boolean) {
        currentTime = timeMillis
        currentScene = scene
        scene.listener = sceneListener
        scene.updateNodes(timeMillis, rewind)
        touchRouter = TouchRouter(scene, active)
        SceneInitializer(scene)
        sensorSession = SensorTracker(scene, sensorManager, timeMillis)
        voiceController?.setScene(scene)
        speechController.setScene(scene)
        touchRouter?.addObserver(keyboardHeightController)
    }

    /**
     * Detaches the listener so the exiting scene's callbacks no longer reach the delegate. It does
     * not notify the delegate; callers do that through notifySceneStopped.
     */
    private fun exitScene() {
        currentScene?.let { exiting ->
            exiting.listener = null
            currentScene = null
        }
        sensorSession?.stop()
        sensorSession = null
        touchRouter = null
        voiceController?.setScene(null)
        speechController.setScene(null)
    }

    /**
     * For "!BACK!", pops the last history id. For any other id, it ignores the jump when no scene
     * is current, when the target is the current scene, or when the id is unknown. Example: with
     * history [A] and current scene B, a back jump targets A and leaves history empty. A back jump
     * pushes nothing, so repeated back jumps walk further back.
     */
    private fun handleJump(jump: JumpDefinition, timeMillis: Long) {
        val nextSceneId = jump.nextSceneId

        val newScene: Scene?
        // "!BACK!" jumps to the most recent scene in the history
        if ("!BACK!" == nextSceneId) {
            if (history.isEmpty()) {
                Logger.warn("Ignoring jump back. History is empty.")
                return
            }
            val sceneId = history.removeAt(history.size - 1)
            Logger.info("Jump back to $sceneId")
            newScene = pie.findScene(sceneId)
        } else {
            val currentScene = this.currentScene ?: return
            if (nextSceneId == currentScene.sceneId) {
                Logger.warn("Ignoring jump to self")
                return
            }
            Logger.info("Jumping to $nextSceneId")
            newScene = pie.findScene(nextSceneId)
            if (newScene == null) {
                Logger.warn("Ignoring jump to invalid sceneId: $nextSceneId")
                return
            }
            // The current id is pushed only after the target has been validated.
            history.add(this.currentScene!!.sceneId)
        }

        // A back jump whose history entry was already popped still stops here when no scene is
        // current. An unknown back target also leaves newScene null, so nothing happens.
        val oldScene = currentScene ?: return

        if (newScene != null) {
            // Shared values are first written back to their home scenes, then read into the new
            // scene, so they carry across the jump.
            syncFromScene(oldScene)
            syncToScene(newScene)

            if (jump.isAutoAdvance) {
                // An auto-advancing jump starts the target from its reset state.
                newScene.reset()
            }

            // Update the new scene
            newScene.listener = sceneListener
            newScene.update(timeMillis)
            newScene.listener = null

            // After this, currentScene is null. During a transition it stays null until the
            // transition finishes, which is why update holds back pending jumps.
            exitScene()

            // Transition
            val transition = TransitionFactory.create(jump.title, oldScene, newScene)
            notifySceneStarted(newScene, transition == null || !transition.keepsOldScene())

            val callback = jump.startCallback
            // When there is no transition, the callback receives a duration of 0.
            callback?.invoke(jump.resultIndex, timeMillis, transition?.duration ?: 0L)

            // Without a transition the swap happens at once. With one, the new scene is entered
            // only when update sees the transition finish.
            if (transition == null) {
                notifySceneStopped(oldScene)
                enterScene(newScene, timeMillis, false)
                trackScene(newScene, 0L)
            } else {
                transition.start(timeMillis)
                pendingTransition = transition
                trackScene(newScene, transition.duration)
            }
        }
    }

    /**
     * Each variable's description names the scene that owns the value, and its scopeId names the
     * variable there. A missing scene or variable throws through !!.
     */
    private fun syncFromScene(currentScene: Scene) {
        for (variable in currentScene.variableList) {
            val nextScene = pie.findScene(variable.description!!)!!
            val nextVariable = nextScene.findVariable(variable.scopeId!!)!!
            nextVariable.copyValueFrom(variable)
        }
    }

    /**
     * The reverse of syncFromScene: each variable in the new scene pulls its value from the scene
     * and variable its description and scopeId name.
     */
    private fun syncToScene(newScene: Scene) {
        for (variable in newScene.variableList) {
            val currentScene = pie.findScene(variable.description!!)!!
            val sourceVar = currentScene.findVariable(variable.scopeId!!)!!
            variable.copyValueFrom(sourceVar)
        }
    }

    /**
     * timeMillis here is a duration, either 0 or the transition length, not a timestamp. Nothing
     * happens when the pie has no active scene.
     */
    private fun trackScene(scene: Scene, timeMillis: Long) {
        pie.activeScene?.let{
            StatusBarRenderer.updateStatusBar(it, scene.style, currentTime, timeMillis)
        }
    }

    fun onTouch(touchEvent: TouchTracker) {
        // Touches are dropped while no scene is entered, for example during a transition.
        touchRouter?.onTouch(touchEvent)
    }

    fun onKeyEvent(keyCode: KeyCode): Boolean {
        // Returns false when no scene is entered, leaving the key unhandled.
        return currentScene?.handleKeyPress(keyCode, currentTime) ?: false
    }

    fun onKeyboardVisibility(shown: Boolean, height: Int, timeMillis: Long) {
        keyboardHeightController.onKeyboardVisibility(shown, height, timeMillis)
    }

    fun sendMessage(messageId: String, channel: MessageTarget, value: String?) {
        // Uses the time of the last update, and does nothing while no scene is entered.
        currentScene?.handleMessage(channel, null, messageId, value, currentTime)
    }

    /**
     * Runs in this order each tick: due tasks, any pending jump, then the transition or the
     * current scene, then secondary scenes, then the sensor time. transition and scene are read
     * before the jump, so a transition the jump starts is first updated on the next tick.
     */
    fun update(timeMillis: Long) {
        currentTime = timeMillis
        taskQueue.runDueTasks()
        val transition = pendingTransition
        val scene = currentScene
        pendingJump?.let {
            // During a transition no scene is entered, so the jump waits until the new scene is.
            if (currentScene != null) {
                pendingJump = null
                handleJump(it, timeMillis)
            }
        }
        if (transition != null) {
            transition.update(timeMillis)
            // When the transition ends it is reset, the old scene is reported stopped, and the new
            // scene is entered. That makes currentScene non-null again, so deferred jumps can then
            // run.
            if (transition.isFinished(timeMillis)) {
                transition.reset(timeMillis)
                notifySceneStopped(transition.oldScene)
                enterScene(transition.newScene, timeMillis, false)
                pendingTransition = null
            }
        } else {
            scene?.advance(timeMillis)
        }

        // Advance other scenes
        for (otherScene in pie.secondaryScenes) {
            otherScene.advance(timeMillis)
        }
        sensorSession?.timestamp = timeMillis
    }

    fun setActive(active: Boolean) {
        // The stored flag is used by TouchRouters created later; the current router is updated
        // directly.
        this.active = active
        touchRouter?.setEnabled(active)
    }

    /**
     * The initial scene is reported first as replacing. Then each secondary scene is loaded,
     * selected, given the listener and rewound. Finally the initial scene is entered at
     * currentTime.
     */
    fun start() {
        notifySceneStarted(initialScene, true)

        // Load and prepare the secondary scenes
        for (otherScene in pie.secondaryScenes) {
            delegate.onSceneLoaded(otherScene)
            pie.selectScene(otherScene)

            otherScene.listener = sceneListener
            otherScene.updateNodes(currentTime, true)
        }

        trackScene(initialScene, 0L)
        enterScene(initialScene, currentTime, true)
    }

    /**
     * During a transition both of its scenes are reported stopped, since currentScene is null
     * then. Otherwise the current scene is reported stopped, then the helpers are torn down.
     */
    fun stop() {
        pendingTransition?.let {
            notifySceneStopped(it.oldScene)
            notifySceneStopped(it.newScene)
            pendingTransition = null
        }
        currentScene?.let {
            notifySceneStopped(it)
        }
        exitScene()
        voiceController?.cancel()
        speechController.stop()
    }

    /**
     * An inner class, so it can call the player's private dispatchSceneEvent.
     */
    private inner class EventForwarder : Dispatcher.Handler2<TextInputFocusChange> {
        override fun handle(event: TextInputFocusChange, time: Long) {
            dispatchSceneEvent(event, time)
        }
    }
}
