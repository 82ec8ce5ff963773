/*
 * Turns a formula string into a compiled Expression: parseNode yields a syntax node, and parse
 * compiles it only when it is an ExpressionNode with no errors. Any other outcome, including a
 * failed parse or a node with errors, is logged or skipped and yields null.
 */
package app.expression

import app.expression.ast.ErrorObserver
import app.expression.ast.Expression
import app.expression.ast.ScopeResolver
import app.variables.VariableEnvironment
import formula.ast.ErrorNode
import formula.ast.ExpressionNode
import formula.ast.Node
import formula.ast.NumberNode
import io.vallavo.core.utils.Logger
import java.io.IOException

object ExpressionParser {
    private fun parseNode(formula: String): Node {
        // A whole string matching the scientific number pattern skips the full parser and becomes
        // a NumberNode at position 0.
        return if (ScientificNumberPattern.scientificNumberPattern.matches(formula)) {
            NumberNode(formula.toFloat(), 0, formula)
        } else {
            try {
                val parser = ExpressionParser2(formula)
                parser.root!!
            } catch (e: Exception) {
                // Any exception from ExpressionParser2, including a null root hit by the !!,
                // becomes an ErrorNode spanning the whole formula.
                Logger.error("Uncaught error while parsing an expression.", e)
                ErrorNode(0, formula)
            }
        }
    }

    @Throws(IOException::class)
    fun parse(
        exprStr: String,
        varTable: VariableEnvironment,
        layerRefReader: ScopeResolver,
        observer: ErrorObserver
    ): Expression? {
        val result = parseNode(exprStr)
        if (result is ExpressionNode) {
            return if (result.errors.isNotEmpty()) {
                Logger.warn("Formula has errors: \n${result.errors.joinToString("\n") { it.message }}")
                null
            } else {
                ExpressionCompiler.compile(result, varTable, layerRefReader, observer)
            }
        }
        return null
    }
}
