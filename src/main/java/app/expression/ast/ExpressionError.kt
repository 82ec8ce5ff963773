/*
 * Builds the error values used during expression evaluation: each factory method pairs a readable
 * message with a fixed upper-case code and an array of the values quoted in that message.
 * Evaluators create an error here and pass it to an ErrorObserver. On that path ConditionObserver
 * calls setCondition before forwarding the error to its trigger.
 */
package app.expression.ast

class ExpressionError constructor(
        message: String,
        code: String,
        args: Array<String>) {
    fun setSource(source: String) {

    }

    fun setCondition(condition: String) {

    }

    /**
     * The companion is named factory, so callers write ExpressionError.factory.someError() to get
     * a fresh instance on each call.
     */
    companion object factory {

        /**
         * Reported by the coerce helpers when a type pair has no specific cast error, for example
         * a string node asked for a number, and by VariableExpression for a variable of an unknown
         * kind.
         */
        fun unexpectedError(): ExpressionError {
            return ExpressionError(
                    "Unexpected error occurred.",
                    "UNEXPECTED",
                    arrayOf())
        }

        /**
         * Used when a string function returns null; the function name appears both in the message
         * and as the only arg.
         */
        fun invalidStringFunctionResult(functionName: String): ExpressionError {
            return ExpressionError(
                    "The result of function \"$functionName\" is not a valid string.",
                    "INVALID_STRING_FUNCTION_RESULT",
                    arrayOf(functionName))
        }

        /**
         * Used by FunctionExpression when a number function returns null, NaN or an infinity.
         */
        fun invalidNumberFunctionResult(functionName: String): ExpressionError {
            return ExpressionError(
                    "The result of function \"$functionName\" is not a valid number.",
                    "INVALID_NUMBER_FUNCTION_RESULT",
                    arrayOf(functionName))
        }


        fun invalidColorFunctionResult(functionName: String): ExpressionError {
            return ExpressionError(
                    "The result of function \"$functionName\" is not a valid color.",
                    "INVALID_COLOR_FUNCTION_RESULT",
                    arrayOf(functionName))
        }

        fun invalidLayerFunctionResult(functionName: String): ExpressionError {
            return ExpressionError(
                    "The result of function \"$functionName\" is not a valid layer.",
                    "INVALID_LAYER_FUNCTION_RESULT",
                    arrayOf(functionName))
        }

        /**
         * Carries the rejected text. For example, "abc" gives the message Unable to convert the
         * string "abc" to a number. and the args ["abc"].
         */
        fun castStringToNumberError(value: String): ExpressionError {
            return ExpressionError(
                    "Unable to convert the string \"$value\" to a number.",
                    "CASTING_STRING_TO_NUMBER",
                    arrayOf(value))
        }

        /**
         * Same shape as the number case; the text that failed color parsing is quoted and also
         * passed as the only arg.
         */
        fun castStringToColorError(value: String): ExpressionError {
            return ExpressionError(
                    "Unable to convert the string \"$value\" to a color.",
                    "CASTING_STRING_TO_COLOR",
                    arrayOf(value))
        }

        /**
         * No value is quoted, because a string is never turned into a layer, so the args array is
         * empty.
         */
        fun castStringToLayerError(): ExpressionError {
            return ExpressionError(
                    "Unable to convert a string to a layer.",
                    "CASTING_STRING_TO_LAYER",
                    arrayOf())
        }

        /**
         * This error and the cast errors below it take no arguments, because they depend only on
         * the pair of types involved.
         */
        fun castNumberToColorError(): ExpressionError {
            return ExpressionError(
                    "Unable to convert a number to a color.",
                    "CASTING_NUMBER_TO_COLOR",
                    arrayOf())
        }

        fun castNumberToLayerError(): ExpressionError {
            return ExpressionError(
                    "Unable to convert a number to a layer.",
                    "CASTING_NUMBER_TO_LAYER",
                    arrayOf())
        }

        fun castColorToNumberError(): ExpressionError {
            return ExpressionError(
                    "Unable to convert a color to a number.",
                    "CASTING_COLOR_TO_NUMBER",
                    arrayOf())
        }

        fun castColorToLayerError(): ExpressionError {
            return ExpressionError(
                    "Unable to convert a color to a layer.",
                    "CASTING_COLOR_TO_LAYER",
                    arrayOf())
        }

        fun castLayerToStringError(): ExpressionError {
            return ExpressionError(
                    "Unable to convert a layer to a string.",
                    "CASTING_LAYER_TO_STRING",
                    arrayOf())
        }

        fun castLayerToNumberError(): ExpressionError {
            return ExpressionError(
                    "Unable to convert a layer to a number.",
                    "CASTING_LAYER_TO_NUMBER",
                    arrayOf())
        }

        fun castLayerToColorError(): ExpressionError {
            return ExpressionError(
                    "Unable to convert a layer to a color.",
                    "CASTING_LAYER_TO_COLOR",
                    arrayOf())
        }

        fun negateColorError(): ExpressionError {
            return ExpressionError(
                "Unable to negate a color value",
                "",
                arrayOf())
        }


    }
}
