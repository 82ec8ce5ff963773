/*
 * A constant layer leaf: evaluateLayer returns whatever its ValueHolder currently holds, and each
 * other read reports the layer cast error for the type it asks for and returns null.
 */
package app.expression.ast

import app.layout.Color2
import app.binding.VariableBinding
import io.vallavo.core.utils.ValueHolder

class LayerExpression constructor(
        layer: Scope,
        observer: ErrorObserver?) : Expression(DataType.LAYER, observer) {

    override fun getVariableBinding(): VariableBinding<*>? = null

    private val holder = ValueHolder(layer)

    override fun evaluateLayer(): Scope? = holder.value

    override fun evaluateString(): String? = coerceToString()

    override fun evaluateNumber(): Float? = coerceToNumber()

    override fun evaluateColor(): Color2? = coerceToColor()

    override fun forEachNode(fn: (Expression) -> Unit) {
        fn(this)
    }

}
