/*
 * Robolectric tests that feed literal JSON models through ModelLoader.parseModel via JsonWrapper.
 * They check the resulting scenes, layers, variables and status-bar scene. One test covers a
 * current model, one a version-1 model that must be migrated first, and one a component instance
 * with layer and variable overrides. Each test builds its own model through load, so no state is
 * shared between tests.
 */
package app.action.parser

import android.app.Application
import app.layer.ContainerLayer
import app.layer.TextLayer
import app.gesture.ScrollTrigger
import app.layout.Color2
import app.model.enums.Orientation
import app.variables.NumberVariable
import io.vallavo.core.model.PieLoadOptions
import io.vallavo.engine.util.JsonWrapper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ModelLoaderTest {

    /**
     * Every test passes null as the second argument and false for all three PieLoadOptions flags.
     */
    private fun load(model: String) =
        ModelLoader().parseModel(JsonWrapper(JSONObject(model)), null, PieLoadOptions(false, false, false))

    @Test
    fun modelBecomesScenesWithLayersVariablesAndStatusBar() {
        // Scene s2 holds a layer of unknown type next to a valid one, to show that loading
        // continues past it. The device width of 360 is what designWidth reports.
        val model = load("""{"modelVersion":20,"initialSceneId":"s1",
            "device":{"id":"GALAXY_S20","width":360,"height":800,"orientation":"PORTRAIT"},
            "variables":[{"name":"count","dataType":"NUMBER","value":3}],
            "scenes":[
              {"id":"s1","name":"First","useSystemStatusBar":true,
               "statusBarForegroundColor":"#000000","statusBarForegroundOpacity":100,
               "statusBarBackgroundColor":"#FFFFFF","statusBarBackgroundOpacity":100,
               "layers":[
                 {"id":"r1","type":"RECT","x":10,"y":20,"width":100,"height":50,"fillColor":"#FF0000","fillOpacity":80},
                 {"id":"t1","type":"TEXT","text":"Hello","fontSize":18,"width":200,"height":30},
                 {"id":"g1","type":"CONTAINER","width":300,"height":300,
                  "children":[{"id":"c1","type":"OVAL","x":5,"width":10,"height":10}]}]},
              {"id":"s2","name":"Second","layers":[{"id":"bad","type":"NOPE"},{"id":"ok","type":"RECT"}]}]}""")

        assertEquals(listOf("s1", "s2"), model.scenes.map { it.sceneId })
        // A layer that cannot be built is skipped; its siblings stay.
        assertEquals(listOf("ok"), model.scenes[1].rootLayer!!.children2.map { it.qualifiedName })
        assertEquals(360f, model.designWidth)
        // The assertions below rely on currentScene being s1, the initialSceneId.
        val scene = model.currentScene
        val rect = scene.findLayer("r1")!!
        assertEquals(10f, rect.xProperty.liveValue)
        assertEquals(100f, rect.widthProperty.liveValue)
        // Colour #FF0000 becomes Color2(255, 0, 0), and fill opacity 80 stays 80 rather than
        // becoming a fraction.
        assertEquals(Color2(255, 0, 0), rect.fillColorProperty.liveValue)
        assertEquals(80f, rect.fillOpacityProperty.liveValue)
        assertEquals("Hello", (scene.findLayer("t1") as TextLayer).style.text)
        val group = scene.findLayer("g1") as ContainerLayer
        val child = scene.findLayer("c1")!!
        // The nested oval is found by findLayer on the scene, appears in the container's children2
        // and points back to the container as its parent.
        assertEquals(listOf(child), group.children2)
        assertEquals(group, child.parentLayer)
        // The JSON number 3 is read back as the Float 3.
        assertEquals(3f, (scene.findVariable("count") as NumberVariable).value)
        // A scene asking for the system status bar adds the synthetic status-bar scene.
        assertNotNull(scene.style)
        assertEquals(listOf("status-bar"), model.secondaryScenes.map { it.sceneId })
        // The status bar height is expected to be 35 in the scene's timeline.
        assertEquals(35f, scene.timeline!!.statusBarHeight.value)
    }

    @Test
    fun oldModelVersionIsMigratedBeforeParsing() {
        // Version 1 runs all four migrations: scroll, invisible, V12 and V13.
        val model = load("""{"modelVersion":1,
            "device":{"id":"IPHONE_X","width":375,"height":812},
            "scenes":[{"id":"s1",
              "interactions":[{"id":"i1","type":"xid_scroll","layerId":"g1","direction":"HORIZONTAL"}],
              "layers":[
              {"id":"g1","type":"CONTAINER","width":300,"height":300,"children":[
                {"id":"t1","type":"TEXT","invisible":true,"text":"Hi","fillColor":"#00FF00","fillOpacity":60}]}]}]}""")

        // The old scroll interaction became the container's own scroll setting.
        val group = model.scenes[0].findLayer("g1") as ContainerLayer
        assertEquals(Orientation.HORIZONTAL, group.orientation)
        // The old interaction's HORIZONTAL direction becomes the orientation, and the container
        // gets exactly one touch trigger, a scroll trigger.
        assertTrue(group.touchTriggers.single() is ScrollTrigger)
        // The old "invisible" flag is cleared, so the text layer is built at all.
        val text = model.scenes[0].findLayer("t1") as TextLayer
        // Text colour used to be stored as the fill.
        assertEquals(Color2(0, 255, 0), text.textColorProperty.liveValue)
        // Fill #00FF00 at 60 moves to the text colour and text opacity, and the fill is reset to
        // white at opacity 0.
        assertEquals(60f, text.textOpacityProperty.liveValue)
        assertEquals(Color2.white, text.fillColorProperty.liveValue)
        assertEquals(0f, text.fillOpacityProperty.liveValue)
    }

    @Test
    fun componentInstanceTakesItsOverrides() {
        // The component's text layer says Default, and the instance overrides it by layer id and
        // property name. The variable override is given as the string "5".
        val model = load("""{"modelVersion":20,
            "device":{"id":"IPHONE_X","width":375,"height":812},
            "components":[{"id":"comp1",
              "rootLayer":{"id":"root","type":"CONTAINER","width":100,"height":40,
                "children":[{"id":"lbl","type":"TEXT","text":"Default","width":50,"height":20}]},
              "variables":[{"name":"n","dataType":"NUMBER","value":1}]}],
            "scenes":[{"id":"s1","layers":[
              {"id":"inst","type":"COMPONENT","componentId":"comp1","width":200,"height":40,
               "layerOverridings":[{"layerId":"lbl","propertyName":"text","value":"Overridden"}],
               "variableOverridings":[{"varName":"n","value":"5"}]}]}]}""")

        val scene = model.scenes[0]
        val instance = scene.findLayer("inst") as ContainerLayer
        // The instance's own width of 200 wins over the component root's 100.
        assertEquals(200f, instance.widthProperty.liveValue)
        // Layers inside the instance live in its namespace and read the instance's overrides.
        assertEquals("Overridden", (scene.findLayer("inst/lbl") as TextLayer).style.text)
        // Variable lookup takes the instance id as a namespace, and the string "5" is read as 5.
        assertEquals(5f, (scene.findVariable("n", "inst") as NumberVariable).value)
    }
}
