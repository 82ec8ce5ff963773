package app.expression.ast

import app.animation.ColorProperty
import app.layout.Color2
import app.binding.VariableBinding
import io.vallavo.core.utils.ValueHolder

/**
 * Wraps a color property. When holder.value returns null, the binding, string and color all
 * come back null with no error reported.
 */
class PropertyExpression constructor(
    property: ColorProperty,
    observer: ErrorObserver?) : Expression(DataType.COLOR, observer) {

    private val holder = ValueHolder(property)

    override fun getVariableBinding(): VariableBinding<*>? = holder.value?.handle

    override fun evaluateLayer(): Scope? = coerceToLayer()

    override fun evaluateString(): String? = holder.value?.toHexString()

    override fun evaluateNumber(): Float? = coerceToNumber()

    override fun evaluateColor(): Color2? = holder.value?.currentColor()

    override fun forEachNode(fn: (Expression) -> Unit) {
        fn(this)
    }

}
