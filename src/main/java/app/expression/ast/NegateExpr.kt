/*
 * Negates the numeric value of a child expression. Because the result is a number, string output
 * is the formatted negated number and a color request always reports an error.
 */
package app.expression.ast

import app.layout.Color2
import app.binding.VariableBinding

class NegateExpr(
    private val expr: Expression,
    observer: ErrorObserver?,
) : Expression(DataType.NUMBER, observer) {

    override fun evaluateLayer(): Scope? = coerceToLayer()

    /**
     * A null child value stays null here rather than turning into an error.
     */
    override fun evaluateNumber(): Float? =
        expr.evaluateNumber()?.unaryMinus()

    override fun evaluateColor(): Color2? {
        reportError(ExpressionError.negateColorError())
        return null
    }

    override fun evaluateString(): String? =
        ValueConverter.formatNumber(evaluateNumber())

    override fun getVariableBinding(): VariableBinding<*>? = null

    override fun forEachNode(fn: (Expression) -> Unit) {
        fn(this)
        expr.forEachNode(fn)
    }
}
