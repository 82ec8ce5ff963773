/*
 * A constant color leaf in the expression tree: color reads return the stored value and string
 * reads its hex form, while number and layer reads report a cast error and give null.
 */
package app.expression.ast

import app.layout.Color2
import app.binding.VariableBinding

class ColorExpression constructor(
    private val value: Color2,
    observer: ErrorObserver?
) : Expression(DataType.COLOR, observer) {

    override fun getVariableBinding(): VariableBinding<*>? = null

    override fun evaluateLayer(): Scope? = coerceToLayer()

    override fun evaluateString(): String? = value.toHex()

    override fun evaluateNumber(): Float? = coerceToNumber()

    override fun evaluateColor(): Color2? = value

    override fun forEachNode(fn: ((Expression) -> Unit)) {
        fn(this)
    }
}
