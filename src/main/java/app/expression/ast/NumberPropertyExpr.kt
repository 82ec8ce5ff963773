/*
 * Reads a float property's live value on every evaluation, so results follow the property as it
 * changes, and exposes the property's handle as its binding.
 */
package app.expression.ast

import app.animation.FloatProperty
import app.layout.Color2
import io.vallavo.core.utils.ValueHolder
import app.binding.VariableBinding

/**
 * A number property expression holding a pre-resolved FloatProperty in a
 * [ValueHolder].
 */
class NumberPropertyExpr(
    property: FloatProperty,
    observer: ErrorObserver?,
) : Expression(DataType.NUMBER, observer) {

    private val property = ValueHolder(property)

    override fun evaluateLayer(): Scope? = coerceToLayer()

    /**
     * When the holder has no value, this getter, the string getter and the binding getter all
     * return null without reporting an error.
     */
    override fun evaluateNumber(): Float? = property.value?.liveValue

    override fun evaluateColor(): Color2? = coerceToColor()

    override fun evaluateString(): String? {
        val num = property.value?.liveValue
        return ValueConverter.formatNumber(num)
    }

    override fun getVariableBinding(): VariableBinding<*>? =
        property.value?.handle

    override fun forEachNode(fn: (Expression) -> Unit) {
        fn(this)
    }
}
