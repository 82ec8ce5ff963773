/*
 * Mutable accumulator that Lexer.readString fills with text and errors.
 */
package app.expression

internal class TokenBuilder {
    var text: String = ""
    val errors: MutableList<ExpressionError> = mutableListOf()
}
