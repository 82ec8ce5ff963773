/*
 * Builds a readable message from an error code and its string arguments, and unknown codes fall
 * back to a generic message that includes the code. Codes that read args by index throw an index
 * exception when the array is too short.
 */
package app.expression

object ErrorMessages {
    /**
     * A null argument adds no suffix, and anything else is appended after an arrow.
     */
    private fun formatArgument(o: Any?): String {
        return if (o == null) "" else " -> $o"
    }

    fun formatMessage(code: String, args: Array<String>): String {
        return when (code) {
            "EXPRESSION_EXPECTED" -> "Expression expected."
            "BINARY_OPERAND_REQUIRED" -> "Operand required."
            "UNDEFINED_FUNCTION" -> "Undefined func ${args[0]}."
            "UNEXPECTED_CHARACTER" -> "Unexpected character${formatArgument(args.firstOrNull()?.lastOrNull())}."
            "INVALID_COLOR_LITERAL" -> "Invalid color value -> ${args[0]}."
            "LAYER_REQUIRED" -> "Layer required."
            "UNDEFINED_VARIABLE" -> "Undefined variable -> ${args[0]}"
            "UNSUPPORTED_BINARY_OPERATION" -> "Unsupported operation ${args[0]} with ${args[1]} and ${args[2]}."
            "UNDEFINED_PROPERTY" -> "Undefined property -> ${args[0]}"
            "FUNCTION_ARGS_MISMATCH" -> "Function ${args[0]} does not support arguments ${args[1]}."
            "UNSUPPORTED_UNARY_OPERATION" -> "Unsupported operation ${args[0]} with ${args[1]}."
            "INCOMPLETE_BINARY_OPERATION" -> "Incomplete binary operation${formatArgument(args[0])}."
            "UNDEFINED_LAYER" -> "Undefined layer -> ${args[0]}"
            "NOT_CLOSED" -> "${args[0]} expected."
            "PROPERTY_REQUIRED" -> "Property name required."
            else -> "Unexpected parse error: $code"
        }
    }
}
