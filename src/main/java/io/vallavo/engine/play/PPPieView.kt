/*
 * Hosts scene playback in a FrameLayout with three stacked children: the scene canvas, an overlay
 * of touch points, and an optional frame image on top. setPie stores a PPPie and starts it once
 * the view has a nonzero size. Starting scales the scene to fit the view, centres all three
 * children over it, sets up the model's scenes for that scale, and hands the model to
 * PlayController. onLayout restarts playback whenever the layout changes. The setters mostly
 * forward their values to the PlayController, and its callbacks are relayed to a single Listener.
 */
package io.vallavo.engine.play

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.annotation.Keep
import app.input.touch.SpeechInterface
import app.input.touch.VoiceInterface
import app.model.enums.MessageTarget
import app.scene.player.EventListener
import app.scene.player.ScheduleSpec
import app.scene.player.Timeline
import io.vallavo.core.model.PPPieModel
import io.vallavo.core.model.Scene
import io.vallavo.engine.event.PASoundInterface
import io.vallavo.engine.event.PPCameraManager
import io.vallavo.engine.manager.PPPie

@Keep
class PPPieView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {
    /**
     * Exposed so callers can reach the view that PlayController renders scenes into.
     */
    val canvasView: FrameLayout = FrameLayout(context)
    private val scenePlayer: PlayController

    private val touchPointView: TouchPointView
    private val frameImageView: ImageView
    var pie: PPPie? = null
        private set
    private var listener: Listener? = null

    /**
     * This value is passed to getInitialScene on every restart, including restarts caused by a
     * relayout.
     */
    private var initialSceneId: String? = null

    val clock: Timeline
        get() = scenePlayer.clock

    /**
     * Both callbacks are dropped silently when no listener has been set.
     */
    private val scenePlayerListener: PlayController.PlayCallback = object : PlayController.PlayCallback {
        // The scene's control gesture is passed on to the listener.
        override fun onControlGesture() {
            if (listener != null) {
                listener!!.onControlGesture()
            }
        }

        override fun onSceneCaptured(bitmap: Bitmap?) {
            if (listener != null) {
                listener!!.onSceneCaptured(bitmap)
            }
        }
    }

    /**
     * The scene is centred by translating the children rather than through layout gravity. For
     * example, a 1080 px wide view with a 500 px scene at scale 2.0 gives docWidth 1000 and left
     * 40. If the scene is larger than the view, the offset becomes negative and the scene is
     * cropped evenly on both sides.
     */
    private fun fitViewSizeToScene(scene: Scene, scale: Float) {
        val docWidth: Int = Math.round(scene.width * scale)
        val docHeight: Int = Math.round(scene.height * scale)
        val left = ((width - docWidth) / 2).toFloat()
        val top = ((height - docHeight) / 2).toFloat()
        canvasView.setTranslationX(left)
        canvasView.setTranslationY(top)
        frameImageView.setTranslationX(left)
        frameImageView.setTranslationY(top)
        touchPointView.setTranslationX(left)
        touchPointView.setTranslationY(top)
        var layoutParams = canvasView.getLayoutParams()
        layoutParams.width = docWidth
        layoutParams.height = docHeight
        canvasView.setLayoutParams(layoutParams)
        layoutParams = touchPointView.getLayoutParams()
        layoutParams.width = docWidth
        layoutParams.height = docHeight
        touchPointView.setLayoutParams(layoutParams)
        layoutParams = frameImageView.getLayoutParams()
        layoutParams.width = docWidth
        layoutParams.height = docHeight
        frameImageView.setLayoutParams(layoutParams)
    }

    /**
     * The scene id is picked in order: the explicit argument, then the model's currentSceneId,
     * then its initialSceneId, then the first scene in the list. An empty model or an id that
     * findScene cannot resolve throws IllegalArgumentException.
     */
    private fun getInitialScene(model: PPPieModel, sceneId: String?): Scene {
        val foundSceneId = sceneId
            ?: (model.currentSceneId ?: model.initialSceneId
            ?: model.let { th ->
                return@let if (!th.scenes.isEmpty()) th.scenes[0].sceneId else throw IllegalArgumentException(
                    "PPPieModel contains no scene."
                )
            })
        return model.findScene(foundSceneId) ?: throw IllegalArgumentException("Invalid scene id")
    }

    /**
     * A zero width or height means the view has not been laid out yet, so playback is released and
     * onLayout starts it later.
     */
    private fun startCurrentPie() {
        val pie = pie ?: return
        if (width > 0 && height > 0) {
            val scale = pie.model.computeScale(width.toFloat(), height.toFloat())
            val scene = getInitialScene(pie.model, initialSceneId)
            fitViewSizeToScene(scene, scale)
            val density = getContext().getResources().getDisplayMetrics().density
            // The value passed is device density divided by scene scale. For example, density 3.0
            // at scale 1.5 gives 2.0.
            pie.model.setupScenes(ScheduleSpec(density / scale))
            scenePlayer.load(pie, scene, scale)
        } else {
            scenePlayer.release()
        }
    }

    /**
     * Each relayout with a new size reloads the pie from its initial scene and refits the
     * children.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        if (pie != null && changed) {
            startCurrentPie()
        }
    }

    /**
     * Releasing first ensures that the previous pie is not left running while the next one loads
     * or waits for layout.
     */
    fun setPie(pie: PPPie, initialSceneId: String?) {
        scenePlayer.release()
        this.pie = pie
        this.initialSceneId = initialSceneId
        startCurrentPie()
    }

    fun setPie(pie: PPPie) {
        setPie(pie, null)
    }

    fun stop() {
        scenePlayer.release()
    }

    fun handleKeyDown(event: Int): Boolean {
        return scenePlayer.handleKey(event)
    }

    fun onKeyboardHeightChange(height: Int) {
        scenePlayer.sendKeyboardHeight(height)
    }

    fun resetClock() {
        scenePlayer.resetTimeScale()
    }

    fun sendMessage(channel: MessageTarget, messageId: String, props: String?) {
        scenePlayer.sendMessage(channel, messageId, props)
    }

    fun setCameraManager(manager: PPCameraManager?) {
        scenePlayer.cameraManager = manager
    }

    fun setTouchPointerEnabled(enabled: Boolean) {
        scenePlayer.touchTrackingEnabled = enabled
    }

    fun setCanvasBackgroundColor(color: Int) {
        canvasView.setBackgroundColor(color)
    }

    /**
     * Passing null hides the frame and drops its image.
     */
    fun setFrameDrawable(drawable: Drawable?, rotation: Float = 0f) {
        if (drawable == null) {
            frameImageView.setVisibility(GONE)
            frameImageView.setImageBitmap(null)
            return
        }
        frameImageView.setVisibility(VISIBLE)
        if (rotation == 0f) {
            frameImageView.setImageDrawable(drawable)
        } else {
            val matrix = Matrix()
            matrix.postRotate(rotation)
            // A nonzero rotation rasterises the drawable at its intrinsic size, so it needs a
            // positive intrinsic width and height, because Bitmap.createBitmap rejects zero or
            // negative sizes. The rotated bitmap is stretched by FIT_XY, so at 90 degrees its
            // swapped width and height are squeezed into the scene's box.
            val bitmap = Bitmap.createBitmap(
                drawable.intrinsicWidth,
                drawable.intrinsicHeight,
                Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(bitmap)
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)
            val rotatedBitmap = Bitmap.createBitmap(
                bitmap,
                0,
                0,
                bitmap.width,
                bitmap.height,
                matrix,
                true
            )
            frameImageView.setImageBitmap(rotatedBitmap)
        }
    }

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    fun setTouchHintEnabled(enabled: Boolean) {
        scenePlayer.touchHintEnabled = enabled
    }

    fun setVoiceInterface(voiceInterface: VoiceInterface) {
        scenePlayer.voiceInterface = voiceInterface
    }

    fun setSpeechInterface(speechInterface: SpeechInterface) {
        scenePlayer.speechInterface = speechInterface
    }

    fun setSoundSensor(pasi: PASoundInterface?) {
        scenePlayer.soundInterface = pasi
    }

    fun setOnMessageListener(onMessageListener: EventListener) {
        scenePlayer.messageHandler = onMessageListener
    }

    @Keep
    interface Listener {
        fun onSceneCaptured(bitmap: Bitmap?)

        fun onControlGesture()
    }

    /**
     * The order of addView sets the stacking: the canvas is drawn first, touch points above it,
     * and the frame image on top of both.
     */
    init {
        canvasView.setBackgroundColor(Color.WHITE)
        frameImageView = ImageView(context)
        frameImageView.setVisibility(GONE)
        frameImageView.setScaleType(ImageView.ScaleType.FIT_XY)
        frameImageView.setLayoutParams(
            LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
            )
        )
        addView(canvasView)
        touchPointView = TouchPointView(context)
        addView(touchPointView)
        addView(frameImageView)
        // PlayController is built last because it needs the canvas, the touch overlay and
        // scenePlayerListener, which must already be initialised.
        scenePlayer = PlayController(
            eventListener = scenePlayerListener,
            rootView = canvasView,
            touchPointView = touchPointView,
            context = context,
        )
        setFocusable(true)
        setFocusableInTouchMode(true)
    }
}
