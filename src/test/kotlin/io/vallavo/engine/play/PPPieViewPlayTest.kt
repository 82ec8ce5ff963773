/*
 * Drives a PPPieView under Robolectric with native graphics. Each test writes a JSON model into a
 * temporary folder, loads it through VallaVoEngine and hands the resulting PPPie to a view set as
 * an activity's content. Frames advance as the paused main looper is idled, with real sleeps where
 * the player's timing follows the wall clock. The first test reads pixels of the thumbnail and of
 * canvas captures to check the first draw, a tapped move and a faded scene jump. The second checks
 * that chained on-load jumps end on the last scene.
 */
package io.vallavo.engine.play

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.view.MotionEvent
import io.vallavo.engine.VallaVoConfig
import io.vallavo.engine.VallaVoEngine
import io.vallavo.engine.manager.PPPie
import io.vallavo.engine.util.ViewBitmapCapturer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.nio.file.Files
import java.time.Duration

/**
 * A pie loaded from a directory plays on a PPPieView; the frame loop draws it and captures the
 * thumbnail; taps on the view fire the layers' triggers, whose move and scene jump (with a fade)
 * the frame loop plays out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = android.app.Application::class)
class PPPieViewPlayTest {
    /**
     * The pie is 400 by 800 units. The red square r1 spans (100, 200) to (300, 400), and its tap
     * moves it to x 0 over 0.2 s while y stays at 200. The blue square r2 spans (100, 500) to
     * (300, 700), and its tap fades to s2, a green scene with no layers.
     */
    private val model = """
        {"modelVersion": 20, "baseModelVersion": 20, "initialSceneId": "s1",
         "device": {"id": "GOOGLE_PIXEL5", "width": 400, "height": 800, "orientation": "PORTRAIT"},
         "scenes": [{"id": "s1", "fillColor": "#FFFFFF", "fillOpacity": 100, "layers": [
           {"id": "r1", "type": "RECT", "x": 100, "y": 200, "width": 200, "height": 200,
            "fillColor": "#FF0000", "fillOpacity": 100},
           {"id": "r2", "type": "RECT", "x": 100, "y": 500, "width": 200, "height": 200,
            "fillColor": "#0000FF", "fillOpacity": 100}],
          "interactions": [
           {"id": "tap", "type": "xid_tap", "layerId": "r1", "responses": [
            {"id": "move", "type": "xid_move", "layerId": "r1", "x": "0", "y": "200", "delay": "0",
             "duration": "0.2", "easingFunction": "EASE_IN.CUBIC"}]},
           {"id": "tap2", "type": "xid_tap", "layerId": "r2", "responses": [
            {"id": "jump", "type": "xid_jump", "sceneId": "s2", "transition": "FADE", "delay": "0"}]}]},
          {"id": "s2", "fillColor": "#00FF00", "fillOpacity": 100, "layers": []}]}
    """.trimIndent()

    /**
     * Set by load, then used by the tests as the view's context and for setContentView.
     */
    private lateinit var activity: Activity

    /** Loads the model from a directory, as a pie file's folder, and hands it to a PPPieView. */
    private fun load(model: String): PPPie {
        // The player reposts a frame callback every frame, so frames must follow the clock step by step.
        ShadowChoreographer.setPaused(true)
        // This matches the 16 ms steps by which the tests idle the looper, so each step can
        // release one frame.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // As if the licence check had passed (the check itself stays in force in src/main).
        VallaVoEngine::class.java.getDeclaredField("configured").apply { isAccessible = true }.setBoolean(null, true)
        VallaVoEngine.initialize(activity, VallaVoConfig(activity, ""))
        // Each call makes a fresh temporary folder, so the two tests never share a model file.
        val dir = Files.createTempDirectory("pie").toFile()
        File(dir, "data.json").writeText(model)
        return VallaVoEngine.loadPieFromDirectory(dir, null)
    }

    // The player's clock follows the wall clock (System.currentTimeMillis), so frames wait for it.
    private fun frames(n: Int) = repeat(n) { Thread.sleep(16); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }

    @Test
    fun playsPieCapturesThumbnailAndPlaysTappedMoveAndJump() {
        val pie = load(model)
        var thumbnail: Bitmap? = null
        val view = PPPieView(activity)
        view.setListener(object : PPPieView.Listener {
            override fun onSceneCaptured(bitmap: Bitmap?) { thumbnail = bitmap }
            override fun onControlGesture() {}
        })
        activity.setContentView(view)
        view.setPie(pie)
        // Twelve 16 ms steps, without sleeps, give the frame loop time to draw s1 and hand the
        // thumbnail to the listener before it is checked.
        repeat(12) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }

        assertNotNull(thumbnail)
        val captured = thumbnail!!
        // The rect's centre (200, 300 in pie units) is red, the corner is the white scene fill.
        val scale = captured.width / 400f
        assertEquals(Color.RED, captured.getPixel((200 * scale).toInt(), (300 * scale).toInt()))
        // (2, 2) lies outside both squares, which start at x 100 and y 200.
        assertEquals(Color.WHITE, captured.getPixel(2, 2))

        // Taps go to the PPPieView in its own coordinates; the scene canvas is centred inside it.
        val canvas = view.canvasView
        fun tap(px: Float, py: Float) = listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
            // Each point is placed at the canvas's offset inside the view plus the pie point times
            // the thumbnail's scale. Down and up share time 0.
            view.dispatchTouchEvent(MotionEvent.obtain(0L, 0L, it, canvas.x + px * scale, canvas.y + py * scale, 0))
            // Idling after each event lets the down be handled before the up is sent.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        }
        // A tap on the red rect's centre moves it to the left edge.
        tap(200f, 300f)
        // Sixteen frames with sleeps take about 256 ms, longer than the move's 0.2 s, so the move
        // has ended.
        frames(16)
        val r1 = pie.model.currentScene.findLayer("r1")!!
        // 0 is the response's target x, reached once the move is over.
        assertEquals(0f, r1.xProperty.liveValue)
        val moved = ViewBitmapCapturer.capture(canvas)!!
        // The square now spans x 0 to 200. So x 50 is red, while x 250, inside its old place,
        // shows the white scene fill.
        assertEquals(Color.RED, moved.getPixel((50 * scale).toInt(), (300 * scale).toInt()))
        assertEquals(Color.WHITE, moved.getPixel((250 * scale).toInt(), (300 * scale).toInt()))

        // A tap on the blue rect fades over to the green scene s2, whose view replaces s1's.
        tap(200f, 600f)
        // Thirty frames, about 480 ms with the sleeps, are waited so that the fade is over before
        // the canvas is read.
        frames(30)
        // One child means s1's view was removed. Green at (200, 600), where s1 drew the blue
        // square, shows s2, which has no layers.
        assertEquals(1, canvas.childCount)
        assertEquals(Color.GREEN, ViewBitmapCapturer.capture(canvas)!!.getPixel((200 * scale).toInt(), (600 * scale).toInt()))
    }

    @Test
    fun anOnLoadJumpOfASceneEnteredWithATransitionIsPlayed() {
        // s1 jumps on load to s2 with a fade. s2's on-load jump to s3, marked beforeTransition,
        // has no transition, so the yellow s3 should be the scene left showing.
        val pie = load("""
            {"modelVersion": 20, "baseModelVersion": 20, "initialSceneId": "s1",
             "device": {"id": "GOOGLE_PIXEL5", "width": 400, "height": 800, "orientation": "PORTRAIT"},
             "scenes": [{"id": "s1", "fillColor": "#FFFFFF", "fillOpacity": 100, "layers": [], "interactions": [
               {"id": "load1", "type": "xid_on_load", "responses": [
                {"id": "jump1", "type": "xid_jump", "sceneId": "s2", "transition": "FADE", "delay": "0"}]}]},
              {"id": "s2", "fillColor": "#00FF00", "fillOpacity": 100, "layers": [], "interactions": [
               {"id": "load2", "type": "xid_on_load", "beforeTransition": true, "responses": [
                {"id": "jump2", "type": "xid_jump", "sceneId": "s3", "delay": "0"}]}]},
              {"id": "s3", "fillColor": "#FFFF00", "fillOpacity": 100, "layers": []}]}
        """.trimIndent())
        val view = PPPieView(activity)
        activity.setContentView(view)
        view.setPie(pie)
        // About a second of frames, so that both jumps can play out.
        frames(60)
        // Yellow shows that s3 is on screen. Green would mean s2's own on-load jump never ran.
        assertEquals(Color.YELLOW, ViewBitmapCapturer.capture(view.canvasView)!!.getPixel(2, 2))
    }
}
