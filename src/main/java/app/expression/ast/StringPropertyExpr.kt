/*
 * Reads a string property's text afresh on each evaluation and converts it on demand, so number
 * and color results track the current text. A missing property value makes every getter return
 * null without an error, while text that fails to parse is reported together with that text.
 */
package app.expression.ast

import app.animation.StringProperty
import app.layout.Color2
import io.vallavo.core.utils.ValueHolder
import app.binding.VariableBinding

/**
 * A string property expression holding a pre-resolved StringProperty in a
 * [ValueHolder].
 */
class StringPropertyExpr(
    stringProperty: StringProperty,
    observer: ErrorObserver?,
) : Expression(DataType.STRING, observer) {

    private val property = ValueHolder(stringProperty)

    override fun evaluateLayer(): Scope? = coerceToLayer()

    override fun evaluateNumber(): Float? {
        // Unlike StringExpr, nothing is cached here, so a call that parses successfully after a
        // failed one reports nothing.
        val text = property.value?.computeText()
            ?: return null
        val num = ValueConverter.parseNumber(text)
        if (num == null) {
            reportError(ExpressionError.castStringToNumberError(text))
        }
        return num
    }

    override fun evaluateColor(): Color2? {
        val text = property.value?.computeText()
            ?: return null
        val color = ValueConverter.parseColor(text)
        if (color == null) {
            reportError(ExpressionError.castStringToColorError(text))
        }
        return color
    }

    override fun evaluateString(): String? =
        property.value?.computeText()

    /**
     * The binding comes from the string property's handle.
     */
    override fun getVariableBinding(): VariableBinding<*>? =
        property.value?.handle

    override fun forEachNode(fn: (Expression) -> Unit) {
        fn(this)
    }
}
