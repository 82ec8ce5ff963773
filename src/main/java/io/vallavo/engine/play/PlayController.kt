/*
 * Runs a loaded scene model on an Android view tree, feeding it frame time, touch, key, keyboard
 * and message input, and carrying out what the player asks for. load() replaces any previous
 * ScenePlayer and PlayerContext, then starts a Choreographer loop. In that loop, updateFrame
 * advances the shared clock, passes the time to the drawable provider and the session, and pushes
 * pending scene changes to their SceneViews. Player callbacks add, order and remove SceneViews
 * inside rootView, keyed by scene id. release() stops the loop and drops the session, engine and
 * model.
 */
package io.vallavo.engine.play

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.hardware.SensorManager
import android.net.Uri
import android.os.Build
import android.os.Vibrator
import android.util.Log
import android.view.Choreographer
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import app.model.enums.HapticFeedback
import app.model.enums.InputGesture
import app.model.enums.MessageTarget
import app.input.touch.MessageRef
import app.input.touch.SpeechInterface
import app.input.touch.VoiceInterface
import app.scene.player.EventListener
import app.scene.player.ScenePlayer
import app.scene.player.Timeline
import io.vallavo.core.model.PPPieModel
import io.vallavo.core.model.Scene
import io.vallavo.engine.event.KeyCodeMapper
import io.vallavo.engine.event.PASoundInterface
import io.vallavo.engine.event.PPCameraManager
import io.vallavo.engine.event.TouchMotionEventWrapper
import io.vallavo.engine.manager.PPPie
import io.vallavo.engine.manager.PlayerContext
import io.vallavo.engine.render.SceneView
import io.vallavo.engine.util.PerSecondCounter
import io.vallavo.engine.util.ViewBitmapCapturer

class PlayController(
    private val eventListener: PlayCallback?,
    private val rootView: ViewGroup,
    private val touchPointView: TouchPointView,
    context: Context
) : View.OnTouchListener, ScenePlayer.PlayerListener {

    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    /**
     * Assigning this also forwards the interface to sensorHandler, which was built with the
     * initial null value.
     */
    var soundInterface: PASoundInterface? = null
        set(value) {
            field = value
            sensorHandler.setSoundInterface(value)
        }
    private val sensorHandler = SensorController(sensorManager, soundInterface)
    var cameraManager: PPCameraManager? = null

    var voiceInterface: VoiceInterface? = null
    var speechInterface: SpeechInterface? = null
    var messageHandler: EventListener? = null

    private val context: Context

    private var currentTouch: TouchMotionEventWrapper? = null
    private var pieModel: PPPieModel? = null
    private var engine: PlayerContext? = null
    private var sceneSession: ScenePlayer? = null
    /**
     * Keyed by scene id and iterated in insertion order by updateFrame; onSceneLoaded and
     * onSceneEntered add entries and onSceneExited removes them.
     */
    private val sceneViews: MutableMap<String, SceneView> = LinkedHashMap()

    /**
     * Counts views added by onSceneLoaded, which stay on top; a front scene is inserted below
     * them, e.g. with 5 children and 2 overlays it goes to index 3.
     */
    private var overlayCount = 0

    private val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

    var touchTrackingEnabled = false
    /**
     * Read by load when a new ScenePlayer is built; later changes reach the running session
     * through setActive.
     */
    var touchHintEnabled = false
        set(value) {
            field = value
            sceneSession?.setActive(value)
        }

    /**
     * Its elapsed value is the single time base for the drawable provider, the session, touch
     * events and keyboard notices.
     */
    val clock = Timeline()

    private val touchTracker = TouchPointTracker()

    private val frameCallback = FrameTickCallback()
    private val fpsMonitor: PerSecondCounter

    private var captureRequested = false
    private var captureFrameCount = 0
    private var stopped = false

    init {
        this.context = context
        this.rootView.setOnTouchListener(this)

        this.fpsMonitor = PerSecondCounter(FpsListener())
    }

    /**
     * Runs once directly from load and then from each frame callback. With no model loaded it
     * returns right after advancing the clock, before reposting, so the loop ends.
     */
    private fun updateFrame() {
        clock.advance()

        val pie = this.pieModel ?: return
        val frameTime = clock.elapsed

        engine?.drawableProvider?.setTime(frameTime)
        sceneSession?.update(frameTime)

        // Scenes absent from the model are skipped, and a SceneView is only updated when its scene
        // has pending timeline names or layers.
        for ((key, value) in sceneViews) {
            val scene = pie.findScene(key) ?: continue
            val timelines = scene.drainPendingNames()
            val layersToUpdate = scene.drainPendingLayers()
            if (timelines.isNotEmpty() || layersToUpdate.isNotEmpty()) {
                value.update(timelines, layersToUpdate)
            }
        }

        // Each frame schedules the next; once release sets stopped, the current frame is the last
        // one.
        if (!stopped) {
            Choreographer.getInstance()
                .postFrameCallback(frameCallback)
        } else {
            Log.i(TAG, "Stop frame callback")
        }

        // The scene is captured on the third frame after loading
        if (this.captureRequested) {
            this.captureFrameCount++
            if (this.captureFrameCount == 3) {
                this.eventListener?.onSceneCaptured(ViewBitmapCapturer.capture(rootView))
                this.captureRequested = false
                this.captureFrameCount = 0

                for (view in sceneViews.values) {
                    view.invalidate()
                }
            }
        }

        fpsMonitor.tick(System.currentTimeMillis())
    }

    override fun onReady() {
        eventListener?.onControlGesture()
    }

    /**
     * Any exception from parsing or starting the activity is logged and not rethrown.
     */
    override fun onUrlOpened(urlString: String, openExternal: Boolean) {
        val intent = Intent(Intent.ACTION_VIEW)
        try {
            intent.setData(Uri.parse(urlString))
            context.startActivity(intent)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to open url", e)
        }
    }

    override fun onMessage(channel: MessageTarget, msg: MessageRef) {
        messageHandler?.onEvent(channel, msg.messageId, msg.payload)
    }

    /**
     * Only androidType selects the feedback: NORMAL vibrates through VibrationHelper,
     * KEYBOARD_PRESS needs API 27 or later, the other listed kinds use view haptics that ignore
     * the global setting, and anything else does nothing.
     */
    override fun onVibrate(iosType: HapticFeedback, androidType: InputGesture) {
        when (androidType) {
            InputGesture.NORMAL -> VibrationHelper.vibrate(vibrator, HapticFeedback.NORMAL)
            InputGesture.KEYBOARD_PRESS -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                rootView.performHapticFeedback(
                    HapticFeedbackConstants.KEYBOARD_PRESS,
                    HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING
                )
            }

            InputGesture.KEYBOARD_TAP -> rootView.performHapticFeedback(
                HapticFeedbackConstants.KEYBOARD_TAP,
                HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING
            )

            InputGesture.LONG_PRESS -> rootView.performHapticFeedback(
                HapticFeedbackConstants.LONG_PRESS,
                HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING
            )

            InputGesture.VIRTUAL_KEY -> rootView.performHapticFeedback(
                HapticFeedbackConstants.VIRTUAL_KEY,
                HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING
            )

            else -> {}
        }
    }

    /**
     * Ignored before load; otherwise the view is appended on top of rootView and counted in
     * overlayCount.
     */
    override fun onSceneLoaded(scene: Scene) {
        val engine = this.engine ?: return
        val sceneView = SceneView(this.context)
        sceneView.bind(scene, engine)
        sceneViews.put(scene.sceneId, sceneView)
        this.rootView.addView(sceneView)
        overlayCount++
    }

    /**
     * Cameras are stopped first. A front scene goes just below the overlays and any other goes to
     * index 0 at the back. The drawable provider then learns of the switch at the current clock
     * time.
     */
    override fun onSceneEntered(scene: Scene, front: Boolean) {
        val engine = this.engine ?: return

        cameraManager?.stopAll()

        val view = SceneView(this.context)
        view.bind(scene, engine)

        if (front) {
            rootView.addView(view, rootView.childCount - overlayCount)
        } else {
            rootView.addView(view, 0)
        }

        sceneViews.put(scene.sceneId, view)
        engine.drawableProvider.onSceneSwitch(scene, clock.elapsed)
    }

    /**
     * Unknown scene ids are ignored; the view is detached before refresh and then dropped from
     * sceneViews.
     */
    override fun onSceneExited(scene: Scene) {
        val sceneView = sceneViews[scene.sceneId] ?: return
        rootView.removeView(sceneView)
        sceneView.refresh()
        sceneViews.remove(scene.sceneId)
    }

    /**
     * Returns false when the code has no mapping or no session is running, otherwise the session's
     * answer.
     */
    fun handleKey(keyCode: Int): Boolean {
        val ppKey = KeyCodeMapper.mapKeyCode(keyCode)
        return this.sceneSession?.onKeyEvent(ppKey ?: return false) ?: false
    }

    fun sendKeyboardHeight(height: Int) {
        val engine = this.engine ?: return
        val shown = height > 0
        // The height is divided by the engine scale and rounded, e.g. 30 at scale 2 gives 15; a
        // positive height means the keyboard is shown.
        val scaledHeight = Math.round(height / engine.scale)
        sceneSession?.onKeyboardVisibility(shown, scaledHeight, clock.elapsed)
    }

    /**
     * The session takes the message id before the channel, the reverse of this signature.
     */
    fun sendMessage(channel: MessageTarget, messageId: String, payload: String?) {
        sceneSession?.sendMessage(messageId, channel, payload)
    }


    fun resetTimeScale() {
        clock.setSpeed(1.0)
    }

    /**
     * Always returns true, so the root view consumes every event. Touch points are tracked even
     * before load. The session only sees events after an ACTION_DOWN, which creates a wrapper at
     * the engine scale that is reused until the next DOWN.
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        if (this.touchTrackingEnabled) {
            this.touchTracker.onMotionEvent(event, this.touchPointView)
        }

        val engine = this.engine ?: return true
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            this.currentTouch = TouchMotionEventWrapper(engine.scale)
        }

        val motionWrapper = this.currentTouch
        if (motionWrapper != null) {
            motionWrapper.handleMotionEvent(event, clock.elapsed)
            sceneSession?.onTouch(motionWrapper)
        }

        return true
    }

    /**
     * Synchronized with release. The ScenePlayer is built before PlayerContext because the context
     * takes its sceneEventDispatcher. Removing any pending frame callback before calling
     * updateFrame keeps an earlier loop from running beside the new one.
     */
    @Synchronized
    fun load(pie: PPPie, startScene: Scene, screenScale: Float) {
        this.sceneSession?.stop()
        this.sceneSession = null

        this.clock.advance()

        this.pieModel = pie.model
        this.sceneSession = ScenePlayer(
            pie.model, startScene, this.clock, this,
            this.touchHintEnabled, this.sensorHandler,
            this.voiceInterface, this.speechInterface
        )
        this.engine = PlayerContext(
            this.clock, screenScale, pie.drawableProvider, pie.mediaProvider, pie.fontProvider,
            this.cameraManager, this.sceneSession!!.sceneEventDispatcher
        )

        this.captureRequested = true
        this.captureFrameCount = 0
        this.stopped = false

        this.sceneSession?.start()

        Choreographer.getInstance().removeFrameCallback(frameCallback)
        updateFrame()
    }

    /**
     * stopped is set first so the next frame does not reschedule. Cameras, session and drawables
     * are then shut down and the model dropped, which also makes updateFrame return early.
     */
    @Synchronized
    fun release() {
        this.stopped = true

        this.cameraManager?.stopAll()

        this.sceneSession?.stop()
        this.sceneSession = null

        engine?.drawableProvider?.clear()
        this.engine = null

        pieModel = null
    }

    private inner class FrameTickCallback : Choreographer.FrameCallback {
        override fun doFrame(frameTimeNanos: Long) {
            updateFrame()
        }
    }

    private inner class FpsListener : PerSecondCounter.Listener {
        override fun onSecondComplete(fps: Int, timestamp: Long) {
            // The frame rate is counted but not reported
        }
    }

    /**
     * onControlGesture fires when the player reports ready, and onSceneCaptured receives the
     * rootView bitmap shortly after loading.
     */
    interface PlayCallback {
        fun onControlGesture()
        fun onSceneCaptured(bitmap: Bitmap?)
    }

    companion object {
        private val TAG: String = PlayController::class.java.simpleName
    }
}
