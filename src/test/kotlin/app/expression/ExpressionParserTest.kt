/*
 * Parses formula text with ExpressionParser against one number variable, a layer registry rooted
 * at a container holding a rect, and the function library built over that registry. It then
 * evaluates the result as a number, string or colour. setUp builds the layers and environment
 * afresh for each test, and JUnit also makes a new instance per test, so count starts at 3 every
 * time. Evaluation errors reach the observer and collect in errors. A syntax error instead makes
 * parse return null and logs a warning through Logger.
 */
package app.expression

import app.action.parser.LayerRegistry
import app.expr.functions.FunctionLibrary
import app.expression.ast.ErrorObserver
import app.expression.ast.ExpressionError
import app.layer.ContainerLayer
import app.layer.RectLayer
import app.layout.Color2
import app.variables.NumberVariable
import app.variables.SystemVariables
import app.variables.VariableEnvironment
import io.vallavo.core.utils.Logger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Formulas are parsed, compiled against variables and layers, and evaluated. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ExpressionParserTest {
    /**
     * Evaluation errors reported to the observer land here; the first test expects none and the
     * last expects exactly three.
     */
    private val errors = mutableListOf<ExpressionError>()
    private val observer = object : ErrorObserver {
        override val namespace = "s1"
        override fun reportError(error: ExpressionError) { errors += error }
    }
    private val count = NumberVariable("s1", "count", 3f, false)
    private lateinit var box: RectLayer
    private lateinit var layers: LayerRegistry
    private lateinit var env: VariableEnvironment

    @Before
    fun setUp() {
        val root = ContainerLayer("s1", "root", null)
        // The layer's id is box1 but its name is box, and the formula `box`.x finds it by that
        // name; with x defaulting to 40 below, `box`.x + 5 gives 45.
        box = RectLayer("s1", "box1", root).apply { name = "box" }
        root.addChild(box)
        box.xProperty.setDefault(40f)
        layers = LayerRegistry(root)
        env = VariableEnvironment(listOf(count), FunctionLibrary.createRegistry(layers), SystemVariables())
    }

    private fun parse(text: String) = ExpressionParser.parse(text, env, layers, observer)

    @Test
    fun evaluatesNumbersStringsColoursVariablesLayersAndFunctions() {
        // With count at 3, max(3, 2) * 10 + 1 gives 31; on the next line the second minus in (1 +
        // 2) * 2 - -1 is read as a sign, giving 6 + 1 = 7.
        assertEquals(31f, parse("max(count, 2) * 10 + 1")!!.evaluateNumber())
        assertEquals(7f, parse("(1 + 2) * 2 - -1")!!.evaluateNumber())
        assertEquals(1000f, parse("1e3")!!.evaluateNumber())
        assertEquals("AB3", parse("upperCase(\"ab\") + text(count)")!!.evaluateString())
        assertEquals(Color2(255, 0, 0), parse("#FF0000")!!.evaluateColor())
        assertEquals(45f, parse("`box`.x + 5")!!.evaluateNumber())

        // A compiled formula reads the variable's value each time it is evaluated.
        val formula = parse("count * 2")!!
        count.setValue(5f)
        assertEquals(10f, formula.evaluateNumber())
        assertTrue(errors.isEmpty())
    }

    @Test
    fun aFormulaWithASyntaxErrorIsReportedAndNotCompiled() {
        val warnings = mutableListOf<String?>()
        Logger.addListener(object : Logger.Listener {
            override fun info(message: String?) {}
            override fun warn(message: String?, exception: Exception?) { warnings += message }
            override fun debug(message: String?) {}
            override fun error(message: String?, exception: Exception?) {}
        })

        // single() also fails if the parse logged more than one warning, so this checks for
        // exactly one message about the missing parenthesis.
        assertNull(parse("max(1, 2"))
        assertTrue(warnings.single()!!.contains(") expected."))
    }

    @Test
    fun evaluationErrorsGoToTheObserver() {
        // Text that is not a number, a division by zero and a negative repeat count each evaluate
        // to null and report one error, three in all.
        assertNull(parse("number(\"abc\")")!!.evaluateNumber())
        assertNull(parse("10 / 0")!!.evaluateNumber())
        assertNull(parse("repeat(\"ab\", -1)")!!.evaluateString())
        assertEquals(3, errors.size)
    }
}
