/*
 * Runs one end-to-end scenario: the model is loaded, the scenes are set up, a tap is injected
 * through TouchRouter and the scene clock is advanced in steps. The assertions follow the effects
 * in time. First come the variable change and the opacity mapping right after the tap, then the
 * eased move at its mid-point, then the end of the move and the delayed scene jump. The listener
 * is a dynamic proxy that records only onNavigate.
 */
package app.action.parser

import android.app.Application
import android.view.MotionEvent
import app.input.touch.TouchRouter
import app.scene.player.ScheduleSpec
import app.variables.NumberVariable
import io.vallavo.core.model.PieLoadOptions
import io.vallavo.core.model.Scene
import io.vallavo.core.model.SceneTransition
import io.vallavo.engine.event.TouchMotionEventWrapper
import io.vallavo.engine.util.JsonWrapper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.lang.reflect.Proxy

/**
 * A tap on a layer moves it with its easing and sets a variable; a chain trigger follows
 * the variable and a change trigger on it jumps to the next scene.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TriggerResponsesTest {
    private val json = """
        {"modelVersion": 20, "initialSceneId": "s1",
         "device": {"id": "GOOGLE_PIXEL5", "width": 400, "height": 800},
         "variables": [{"name": "count", "dataType": "NUMBER", "value": 0}],
         "scenes": [{"id": "s1", "layers": [
           {"id": "r1", "type": "RECT", "x": 0, "y": 0, "width": 400, "height": 800}],
          "interactions": [
           {"id": "tap", "type": "xid_tap", "layerId": "r1", "responses": [
             {"id": "move", "type": "xid_move", "layerId": "r1", "x": "100", "y": "0", "delay": "0",
              "duration": "0.4", "easingFunction": "EASE_IN.CUBIC"},
             {"id": "set", "type": "xid_set", "varName": "count", "formula": "count + 1", "delay": "0"}]},
           {"id": "chain", "type": "xid_chain", "targetType": "VARIABLE", "varName": "count", "responses": [
             {"id": "fade", "type": "xid_opacity", "layerId": "r1",
              "mapping": [{"from": {"range": 0, "opacity": 100}, "to": {"range": 2, "opacity": 0}}]}]},
           {"id": "change", "type": "xid_change", "targetType": "VARIABLE", "varName": "count", "responses": [
             {"id": "jump", "type": "xid_jump", "sceneId": "s2", "delay": "0.5"}]}]},
          {"id": "s2", "layers": []}]}
    """.trimIndent()

    @Test
    fun tapMovesWithEasingAndSetsVariableWhichChainAndChangeFollow() {
        val model = ModelLoader().parseModel(JsonWrapper(JSONObject(json)), null, PieLoadOptions(false, false, false))
        model.setupScenes(ScheduleSpec(8f))
        val scene = model.currentScene
        var jumpedTo: String? = null
        // A Proxy implements SceneListener, so only onNavigate needs handling. Every other call
        // returns null.
        scene.listener = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Scene.SceneListener::class.java)) { _, method, args ->
            if (method.name == "onNavigate") jumpedTo = (args[0] as SceneTransition).nextSceneId
            null
        } as Scene.SceneListener
        scene.updateNodes(0L, true)
        val r1 = scene.findLayer("r1")!!
        val router = TouchRouter(scene, true)
        val touch = TouchMotionEventWrapper(1f)
        // A down at 0 ms and an up at 50 ms at (200, 400), inside the full-screen r1, make one
        // tap.
        for ((action, t) in listOf(MotionEvent.ACTION_DOWN to 0L, MotionEvent.ACTION_UP to 50L)) {
            touch.handleMotionEvent(MotionEvent.obtain(0L, t, action, 200f, 400f, 0), t)
            router.onTouch(touch)
        }

        // After this step the set response has made count 1. The chain maps count 0 to 2 onto
        // opacity 100 to 0, so count 1 gives 50.
        scene.advance(60L)
        assertEquals(1f, (scene.findVariable("count") as NumberVariable).value)
        assertEquals(50f, r1.opacityProperty.liveValue, 0.01f)
        scene.advance(260L)
        // Half-way through an ease-in the layer has covered less than half of the way.
        val midX = r1.xProperty.liveValue
        assertTrue("x half-way: $midX", midX > 0f && midX < 50f)
        // No jump yet, because the change trigger's jump has a 0.5 s delay.
        assertNull(jumpedTo)
        // After this step the 0.4 s move has ended at x 100, and the delayed jump to s2 has
        // reached the listener.
        scene.advance(600L)
        assertEquals(100f, r1.xProperty.liveValue)
        assertEquals("s2", jumpedTo)
    }
}
