/*
 * Pairs a registered function with the parameter types it was registered under; toSignature turns
 * both into a FunctionSignature that uses type names as strings.
 */
package app.expr.functions

import app.expression.ast.DataType
import app.expression.FunctionSignature

/// Overloaded function entry used by [FunctionRegistry].
internal class OverloadEntry(
    public val name: String,
    private val argumentTypes: List<DataType>,
    public val function: FormulaFunction
) {
    public fun toSignature(): FunctionSignature = FunctionSignature(
        name,
        function.returnType.name,
        argumentTypes.map { it.name }.toTypedArray()
    )
}
