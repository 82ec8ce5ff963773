/*
 * Describes one callable formula function by its name, parameter types and return type. A caller
 * first uses matches to test whether a call's argument types fit, allowing the implicit
 * conversions in isCompatible. It then uses convertArgs to evaluate the argument expressions into
 * plain values in parameter order.
 */
package app.expr.functions

import app.expression.ast.DataType
import app.expression.ast.Expression

/// Base class for all formula functions.
public sealed class FormulaFunction(
    public val name: String,
    private val argTypes: List<DataType>,
    public val returnType: DataType
) {

    /// Check if the function matches argument types.
    public fun matches(argsTypes: List<DataType?>, allowUnknown: Boolean): Boolean {
        // Arity must match exactly, so there are no optional or variadic parameters.
        if (argsTypes.size != argTypes.size) return false

        return argsTypes.indices.all { index ->
            isCompatible(argsTypes[index], argTypes[index], allowUnknown)
        }
    }

    /// Convert function arguments to types expected by the function.
    public fun convertArgs(args: List<Expression>): List<Any?>? {
        // Too few arguments yields null, and arguments beyond the declared parameters are never
        // evaluated.
        if (args.size < argTypes.size) return null

        val converted = mutableListOf<Any?>()

        for (index in argTypes.indices) {
            val expected = argTypes[index]
            when (expected) {
                // Each argument is evaluated with the evaluator for the declared type rather than
                // its own type, so a STRING expression in a NUMBER slot goes through
                // evaluateNumber.
                DataType.NUMBER -> converted.add(args[index].evaluateNumber())
                DataType.STRING -> converted.add(args[index].evaluateString())
                DataType.COLOR -> converted.add(args[index].evaluateColor())
                DataType.LAYER -> converted.add(args[index].evaluateLayer())
                else -> {
                    // Unknown type, skip
                }
            }
        }

        return converted
    }

    private fun isCompatible(argType: DataType?, expected: DataType, allowUnknown: Boolean): Boolean {
        // A null argument type means unknown, and it matches anything only when allowUnknown is
        // set.
        if (argType == null) return allowUnknown
        if (argType == expected) return true

        // Promotion/conversion rules
        when (expected) {
            // Allowed conversions are STRING to NUMBER, NUMBER or COLOR to STRING, and STRING to
            // COLOR; LAYER accepts only LAYER.
            DataType.NUMBER -> {
                if (argType == DataType.STRING) return true
            }
            DataType.STRING -> {
                if (argType == DataType.NUMBER || argType == DataType.COLOR) return true
            }
            DataType.COLOR -> {
                if (argType == DataType.STRING) return true
            }
            else -> {
                // No compatibility
            }
        }

        return false
    }
}
