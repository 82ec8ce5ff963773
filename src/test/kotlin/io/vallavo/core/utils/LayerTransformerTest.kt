/*
 * Parses a one-scene model from inline JSON and checks that LayerTransformer's mapToRoot and
 * mapToLocal undo each other for a layer given a 3D tilt. The same Point2 is mapped in place both
 * ways, once about the X axis and once about the Y axis.
 */
package io.vallavo.core.utils

import android.app.Application
import app.action.parser.ModelLoader
import app.layout.Point2
import app.model.enums.Axis3D
import io.vallavo.core.model.PieLoadOptions
import io.vallavo.engine.util.JsonWrapper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LayerTransformerTest {

    /** A point mapped to the screen from a layer tilted in 3D, about either axis, maps back to where it was. */
    @Test
    fun aPointOnATiltedLayerMapsToTheScreenAndBack() {
        // The model holds one 200×100 rect at (40, 60) on a 360×800 device, and all three
        // PieLoadOptions flags are false.
        val model = ModelLoader().parseModel(JsonWrapper(JSONObject("""{"modelVersion":20,"initialSceneId":"s1",
            "device":{"id":"GALAXY_S20","width":360,"height":800,"orientation":"PORTRAIT"},
            "scenes":[{"id":"s1","layers":[{"id":"r1","type":"RECT","x":40,"y":60,"width":200,"height":100}]}]}""")),
            null, PieLoadOptions(false, false, false))
        val layer = model.currentScene.findLayer("r1")!!
        // The 30° tilt is set once before the loop, so both axes use the same angle.
        layer.rotation3dProperty.setImmediate(30f)
        for (axis in listOf(Axis3D.X, Axis3D.Y)) {
            layer.r3Axis = axis
            val point = Point2(150f, 20f)
            LayerTransformer.mapToRoot(layer, point)
            LayerTransformer.mapToLocal(layer, point)
            // A tolerance of 0.01 allows for float rounding in the forward and inverse mappings.
            assertEquals("$axis x", 150f, point.x, 0.01f)
            assertEquals("$axis y", 20f, point.y, 0.01f)
        }
    }
}
