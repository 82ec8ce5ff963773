/*
 * Wraps a constant number. Every getter returns the stored value or a form derived from it, and
 * traversal visits only this leaf.
 */
package app.expression.ast

import app.layout.Color2
import app.binding.VariableBinding

class NumberExpr(private val value: Float, observer: ErrorObserver? = null) :
    Expression(DataType.NUMBER, observer) {

    /**
     * Formatted once at construction, since the value never changes.
     */
    private val text = ValueConverter.formatNumber(value)

    override fun evaluateLayer(): Scope? = coerceToLayer()

    override fun evaluateNumber(): Float? = value

    override fun evaluateColor(): Color2? = coerceToColor()

    override fun evaluateString(): String? = text

    override fun getVariableBinding(): VariableBinding<*>? = null

    override fun forEachNode(fn: (Expression) -> Unit) {
        fn(this)
    }
}
