/*
 * Parses a one-scene model straight from JSON with ModelLoader and sends touches to it through
 * TouchRouter, without starting an activity. The scene is driven only by explicit advance() calls,
 * so the test controls when delayed responses fire. A proxy listener counts onFinish calls. The
 * rect's live x value shows whether the move and the reset responses ran.
 */
package io.vallavo.core.model

import android.app.Application
import android.view.MotionEvent
import app.action.parser.ModelLoader
import app.input.touch.TouchRouter
import app.scene.player.ScheduleSpec
import io.vallavo.engine.event.TouchMotionEventWrapper
import io.vallavo.engine.util.JsonWrapper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.lang.reflect.Proxy

/**
 * Scene's two data-less messages: the "reset scene" response resets the scene, while the player's
 * built-in three-finger tap finishes (the play-control dialog) and leaves the scene as it is.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SceneMessagesTest {
    private val json = """
        {"modelVersion": 20, "initialSceneId": "s1",
         "device": {"id": "GOOGLE_PIXEL5", "width": 400, "height": 800},
         "scenes": [{"id": "s1", "layers": [
           {"id": "r1", "type": "RECT", "x": 100, "y": 200, "width": 200, "height": 200}],
          "interactions": [{"id": "tap", "type": "xid_tap", "layerId": "r1", "responses": [
            {"id": "move", "type": "xid_move", "layerId": "r1", "x": "0", "y": "200", "delay": "0", "duration": "0"},
            {"id": "reset", "type": "xid_reset", "targetType": "SCENE", "delay": "0.5"}]}]}]}
    """.trimIndent()

    @Test
    fun resetResponseResetsSceneAndThreeFingerTapFinishes() {
        // setupScenes with a ScheduleSpec of 1f prepares the scenes, so that currentScene is s1.
        val model = ModelLoader().parseModel(JsonWrapper(JSONObject(json)), null, PieLoadOptions(false, true, false))
        model.setupScenes(ScheduleSpec(1f))
        val scene = model.currentScene
        var finished = 0
        // A dynamic proxy answers every listener method with null and counts only calls to
        // onFinish.
        scene.listener = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Scene.SceneListener::class.java)) { _, method, _ ->
            if (method.name == "onFinish") finished++
            null
        } as Scene.SceneListener
        // Brings the layer nodes to time 0, so r1 starts at x 100.
        scene.updateNodes(0L, true)
        val r1 = scene.findLayer("r1")!!
        val router = TouchRouter(scene, true)
        // `fingers` pointers go down one after another, then up in reverse, all at time t.
        fun tap(fingers: Int, y: Float, t: Long) {
            val touch = TouchMotionEventWrapper(1f)
            // With 3 fingers the steps are: 1 down, 2 and 3 pointer-down, then 3 and 2 pointer-up,
            // then 1 up.
            val steps = (1..fingers).map { it to MotionEvent.ACTION_DOWN } + (fingers downTo 1).map { it to MotionEvent.ACTION_UP }
            for ((n, action) in steps) {
                // The pointer's index goes into the action's index bits. For n = 3 that is
                // ACTION_POINTER_DOWN or (2 shl 8).
                val masked = when {
                    n == 1 -> action
                    action == MotionEvent.ACTION_DOWN -> MotionEvent.ACTION_POINTER_DOWN
                    else -> MotionEvent.ACTION_POINTER_UP
                } or ((n - 1) shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)
                val props = Array(n) { MotionEvent.PointerProperties().apply { id = it } }
                // Pointer k sits at x = 150 + 20k, so three fingers span x 150 to 190.
                val coords = Array(n) { MotionEvent.PointerCoords().apply { x = 150f + 20 * it; this.y = y } }
                touch.handleMotionEvent(MotionEvent.obtain(0L, t, masked, n, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0), t)
                router.onTouch(touch)
            }
        }

        // One finger at y 300 lands inside r1, which covers y 200 to 400, and fires its tap
        // interaction.
        tap(1, 300f, 0L)
        scene.advance(60L)
        // The move has no delay and no duration, so r1 is already at x 0.
        assertEquals(0f, r1.xProperty.liveValue)
        // Three fingers below the rect: the player's control gesture, which leaves the scene alone.
        tap(3, 700f, 100L)
        scene.advance(160L)
        assertEquals(1, finished)
        assertEquals(0f, r1.xProperty.liveValue)
        // Half a second after the first tap the scene is reset: the rect is back where it began.
        scene.advance(600L)
        assertEquals(100f, r1.xProperty.liveValue)
        // The reset did not call onFinish a second time.
        assertEquals(1, finished)
    }
}
