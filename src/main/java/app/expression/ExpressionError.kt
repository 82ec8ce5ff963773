/*
 * Holds an expression error whose only stored field is the formatted message; position, code and
 * args are not kept.
 */
package app.expression

/** A class representing an error. */
class ExpressionError(
    position: Int,
    code: String,
    args: Array<String>,
    val message: String
) {
    companion object {
        /**
         * Formats the message from the code and the copied args.
         */
        fun create(position: Int, code: String, vararg args: String): ExpressionError {
            return ExpressionError(
                position,
                code,
                arrayOf(*args),
                ErrorMessages.formatMessage(code, arrayOf(*args))
            )
        }
    }
}
