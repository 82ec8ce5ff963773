/*
 * Tests TriggerParser against a small layer tree: a root container with one child named button.
 * The parser also gets a variable environment with no variables and a response builder with an
 * empty map. parse wraps a JSON trigger of the given type, aimed at button with no responses. It
 * collects whatever the parser emits through the callback, so each test sees the triggers that one
 * JSON object yields.
 */
package app.action.parser

import android.app.Application
import app.expr.functions.FunctionLibrary
import app.expression.ast.ErrorNotifier
import app.expression.ast.SceneContext
import app.gesture.TapBehavior
import app.gesture.TapRecognizer
import app.layer.ContainerLayer
import app.model.enums.TriggerType
import app.trigger2.Trigger
import app.variables.VariableEnvironment
import io.vallavo.engine.util.JsonWrapper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ui.animation.AnimationException

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TriggerParserTest {
    private val root = ContainerLayer("", "root", null)
    /**
     * The child is added inside also, so the registry is built over a root that already contains
     * button.
     */
    private val layers = LayerRegistry(root.also { it.addChild(ContainerLayer("", "button", it)) })
    /**
     * There are no variables, and the function registry is built over the same layers.
     */
    private val vars = VariableEnvironment(emptyList(), FunctionLibrary.createRegistry(layers), null)
    private val parser = TriggerParser(
        layers, vars, ResponseBuilder(layers, vars, emptyMap()),
        SceneContext(ErrorNotifier(null), "scene"), emptyMap()
    )

    private fun parse(type: String): List<Trigger> {
        val out = mutableListOf<Trigger>()
        val json = """{"type":"$type","id":"t1","layerId":"button","responses":[]}"""
        // Triggers arrive through the out::add callback rather than as a return value.
        parser.parse(JsonWrapper(JSONObject(json)), "", out::add)
        return out
    }

    @Test
    fun tapAndForceTouchGetTheirOwnRecognizers() {
        // single() also fails the test if the parser emits more or fewer than one trigger.
        val tap = parse("xid_tap").single()
        assertTrue(tap is TapBehavior)
        assertEquals(TriggerType.TAP, tap.type)
        // Force touch yields a TapRecognizer while a plain tap yields a TapBehavior, and each is
        // tagged with its own TriggerType.
        val force = parse("xid_force_touch").single()
        assertTrue(force is TapRecognizer)
        assertEquals(TriggerType.FORCE_TOUCH, force.type)
    }

    @Test
    fun unknownAndUnhandledTypesThrowAndPassNothingOn() {
        // "nothing" is no TriggerType; SHAKE is one, but the parser has no branch for it.
        for (type in listOf("xid_nothing", "xid_shake")) {
            val out = mutableListOf<Trigger>()
            try {
                // This JSON has no layerId or responses. The test only needs the type to be
                // rejected.
                parser.parse(JsonWrapper(JSONObject("""{"type":"$type","id":"t"}""")), "", out::add)
                fail("$type was accepted")
            } catch (expected: AnimationException) {
            }
            // After the throw, out must still be empty, so nothing was passed on before the error.
            assertTrue(out.isEmpty())
        }
    }
}
