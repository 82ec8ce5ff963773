/*
 * Characters that end a word in Lexer.readWord.
 */
package app.expression

object OperatorSymbols {
    val SYMBOLS = arrayOf('+', '-', '*', '/', '%', '"', '`', '.', '(', ')', ',')
}
