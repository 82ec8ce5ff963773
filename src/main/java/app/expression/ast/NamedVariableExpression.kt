/*
 * A string node that labels a variable with its name, " : " and the variable's string value. For
 * example, name size and value 12 give "size : 12". A layer read reports the string-to-layer cast,
 * and color or number reads report the unexpected error.
 */
package app.expression.ast

import app.layout.Color2
import app.binding.VariableBinding

class NamedVariableExpression constructor(
        private val varExpr: VariableExpression,
        observer: ErrorObserver? = null
) : Expression(DataType.STRING, observer) {

    override fun getVariableBinding(): VariableBinding<*>? = null

    override fun evaluateLayer(): Scope? = coerceToLayer()

    override fun evaluateString(): String? = "${varExpr.variable.name} : ${varExpr.evaluateString()}"

    override fun evaluateColor(): Color2? = coerceToColor()

    override fun evaluateNumber(): Float? = coerceToNumber()

    override fun forEachNode(fn: (Expression) -> Unit) {
        fn(this)
    }

}
