/*
 * An expression node that calls a formula function on its argument nodes; its declared type is the
 * function's return type. Every evaluate call first converts the arguments through the function
 * and returns null if that fails or leaves any argument null. It then branches on the function's
 * kind. A matching kind returns the result directly. A string result can be parsed into a number
 * or a color, and a number or color result can be formatted as a string. Any cast to or from a
 * layer is reported. A null or non-finite result is reported as an invalid function result.
 */
package app.expression.ast

import app.expr.functions.ColorFunction
import app.expr.functions.FormulaFunction
import app.expr.functions.LayerFunction
import app.expr.functions.NumberFunction
import app.expr.functions.StringFunction
import app.layout.Color2
import app.binding.VariableBinding

class FunctionExpression constructor(
        observer: ErrorObserver?,
        private val function: FormulaFunction,
        private val arguments: List<Expression>) : Expression(function.returnType, observer) {

    override fun getVariableBinding(): VariableBinding<*>? = null

    /**
     * Returns the converted list only when convertArgs gives a list with no null entries; an empty
     * list passes. This method reports nothing itself, so each evaluator just returns null when it
     * gets null here.
     */
    private fun evaluateArguments(): List<Any?>? {
        return function.convertArgs(arguments)?.let{args->
            if (args.none { it == null }) {
                return args
            }
            return null
        }
    }

    override fun evaluateLayer(): Scope? {
        val args = evaluateArguments() ?: return null
        // The when is used as a value without an else, so these four kinds must cover every
        // FormulaFunction; a new kind needs a branch here and in the other three evaluators.
        return when(function) {
            is LayerFunction -> {
                // A null layer result is both reported and returned.
                function.invoke(args, observer).also {
                    if (it == null) reportError(ExpressionError.factory.invalidLayerFunctionResult(function.name))
                }
            }
            is NumberFunction -> {
                reportError(ExpressionError.factory.castNumberToLayerError())
                null
            }
            is StringFunction -> {
                reportError(ExpressionError.factory.castStringToLayerError())
                null
            }
            is ColorFunction -> {
                reportError(ExpressionError.factory.castColorToLayerError())
                null
            }
        }
    }

    override fun evaluateString(): String? {
        val args = evaluateArguments() ?: return null
        return when (function) {
            is StringFunction -> {
                function.invoke(args, observer).also {
                    if (it == null) reportError(ExpressionError.factory.invalidStringFunctionResult(function.name))
                }
            }

            is NumberFunction -> {
                val value = function.invoke(args, observer)
                // isFinite already rules out null, so the let only narrows the type. For example,
                // a result of 3.14159 becomes "3.14", while NaN or an infinity is reported and
                // gives null.
                if (ValueConverter.isFinite(value)) value?.let { ValueConverter.formatNumber(it) }
                else {
                    reportError(ExpressionError.factory.invalidNumberFunctionResult(function.name))
                    null
                }
            }

            is ColorFunction -> {
                val color = function.invoke(args, observer)
                if (color != null) color.toHex()
                else {
                    reportError(ExpressionError.factory.invalidColorFunctionResult(function.name))
                    null
                }
            }

            is LayerFunction -> {
                reportError(ExpressionError.factory.castLayerToStringError())
                null
            }
        }
    }

    override fun evaluateNumber(): Float? {
        val args = evaluateArguments() ?: return null
        return when(function) {
            is NumberFunction -> {
                val value = function.invoke(args, observer)
                // Only finite numbers pass; null, NaN and infinities report
                // invalidNumberFunctionResult.
                if (ValueConverter.isFinite(value)) value else {
                    reportError(ExpressionError.factory.invalidNumberFunctionResult(function.name))
                    null
                }
            }

            is StringFunction -> {
                val value = function.invoke(args, observer)
                if (value != null) {
                    // The string result is parsed: "" gives 0, "4.5" gives 4.5, and "abc" gives
                    // null plus a cast error carrying "abc".
                    ValueConverter.parseNumber(value).also { n ->
                        if (n == null) reportError(ExpressionError.factory.castStringToNumberError(value))
                    }
                } else {
                    reportError(ExpressionError.factory.invalidStringFunctionResult(function.name))
                    null
                }
            }

            is ColorFunction -> {
                reportError(ExpressionError.factory.castColorToNumberError())
                null
            }

            is LayerFunction -> {
                reportError(ExpressionError.factory.castLayerToNumberError())
                null
            }
        }
    }

    override fun evaluateColor(): Color2? {
        val args = evaluateArguments() ?: return null
        return when (function) {
            is ColorFunction -> {
                function.invoke(args, observer).also {
                    if (it == null) reportError(ExpressionError.factory.invalidColorFunctionResult(function.name))
                }
            }

            is NumberFunction -> {
                reportError(ExpressionError.factory.castNumberToColorError())
                null
            }

            is StringFunction -> {
                val value = function.invoke(args, observer)
                if (value == null) {
                    reportError(ExpressionError.factory.invalidStringFunctionResult(function.name))
                    null
                } else {
                    // The parsed color is returned as it is; a failed parse reports
                    // castStringToColorError with the text that failed.
                    ValueConverter.parseColor(value).also { c ->
                        if (c == null) reportError(ExpressionError.factory.castStringToColorError(value))
                    }
                }
            }

            is LayerFunction -> {
                reportError(ExpressionError.factory.castLayerToColorError())
                null
            }
        }
    }

    /**
     * Pre-order walk: this node first, then each argument's subtree in list order.
     */
    override fun forEachNode(fn: (Expression) -> Unit) {
        fn(this)
        arguments.forEach{argument->
            argument.forEachNode(fn)
        }
    }
}
