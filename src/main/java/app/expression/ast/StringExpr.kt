/*
 * Wraps a constant string, which is returned as is and also parsed once, at construction, as a
 * number and as a color.
 */
package app.expression.ast

import app.layout.Color2
import app.binding.VariableBinding

class StringExpr(
    private val stringValue: String,
    observer: ErrorObserver?,
) : Expression(DataType.STRING, observer) {

    // Conversions are computed once
    private val numberValue = ValueConverter.parseNumber(stringValue)
    private val colorValue = ValueConverter.parseColor(stringValue)

    override fun evaluateLayer(): Scope? = coerceToLayer()

    /**
     * Parsing is not retried, but a failed parse is reported again on every call: for "abc", each
     * evaluateNumber call reports castStringToNumberError("abc") and returns null.
     */
    override fun evaluateNumber(): Float? {
        // Report error if conversion was unsuccessful
        if (numberValue == null) {
            reportError(ExpressionError.castStringToNumberError(stringValue))
        }
        return numberValue
    }

    /**
     * The color getter follows the same rule, using the cached color parse.
     */
    override fun evaluateColor(): Color2? {
        // Report error if conversion was unsuccessful
        if (colorValue == null) {
            reportError(ExpressionError.castStringToColorError(stringValue))
        }
        return colorValue
    }

    override fun evaluateString(): String? = stringValue

    override fun getVariableBinding(): VariableBinding<*>? = null

    override fun forEachNode(fn: (Expression) -> Unit) {
        fn(this)
    }
}
