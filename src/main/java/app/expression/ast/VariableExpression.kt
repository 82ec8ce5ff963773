/*
 * An expression node that reads a Variable's current value; it declares the variable's own type
 * and exposes the variable as its binding. String reads format number and color variables. Number
 * and color reads parse string variables. All other cases report an error and give null.
 */
package app.expression.ast

import app.layout.Color2
import app.variables.ColorVariable
import app.variables.NumberVariable
import app.variables.StringVariable
import app.variables.Variable
import app.binding.VariableBinding

class VariableExpression constructor(
    val variable: Variable<*>,
    observer: ErrorObserver?
) : Expression(variable.type, observer) {

    override fun getVariableBinding(): VariableBinding<*>? = variable

    override fun evaluateLayer(): Scope? = coerceToLayer()

    /**
     * A number variable holding 2.50 gives "2.5", and a color variable gives its hex form.
     */
    override fun evaluateString(): String? = when (variable) {
        is StringVariable -> variable.value
        is NumberVariable -> ValueConverter.formatNumber(variable.value)
        is ColorVariable -> variable.value.toHex()
        else -> {
            reportError(ExpressionError.factory.unexpectedError())
            null
        }
    }

    override fun evaluateNumber(): Float? = when (variable) {
        is NumberVariable -> variable.value
        is StringVariable -> ValueConverter.parseNumber(variable.value).also {
            // For example, "4.5" gives 4.5 and "" gives 0, while "abc" gives null plus
            // castStringToNumberError("abc").
            if (it == null) reportError(ExpressionError.factory.castStringToNumberError(variable.value))
        }
        else -> {
            // Every remaining variable kind, color included, lands here and reports the
            // color-to-number cast.
            reportError(ExpressionError.factory.castColorToNumberError())
            null
        }
    }

    override fun evaluateColor(): Color2? = when (variable) {
        is ColorVariable -> variable.value
        is StringVariable -> ValueConverter.parseColor(variable.value).also {
            if (it == null) reportError(ExpressionError.factory.castStringToColorError(variable.value))
        }
        else -> {
            // Every remaining variable kind, number included, lands here and reports the
            // number-to-color cast.
            reportError(ExpressionError.factory.castNumberToColorError())
            null
        }
    }

    override fun forEachNode(fn: (Expression) -> Unit) {
        fn(this)
    }
}
