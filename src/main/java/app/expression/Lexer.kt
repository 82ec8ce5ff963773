/*
 * Splits an expression string into tokens one at a time: nextToken peeks at the next
 * non-whitespace character and hands off to a reader that consumes characters from the shared
 * index pos. Each reader records its start position before skipping whitespace, so a node's source
 * text includes any leading whitespace. Colors, strings and backtick tokens attach
 * ExpressionErrors to their node instead of throwing, and characters that no other reader takes
 * become ErrorNodes.
 */
package app.expression

import app.layout.Color2
import formula.ast.ColorNode
import formula.ast.ErrorNode
import formula.ast.ExpressionNode
import formula.ast.IdentifierNode
import formula.ast.LayerNode
import formula.ast.Node
import formula.ast.NumberNode
import formula.ast.OperatorNode
import formula.ast.StringNode
import io.vallavo.core.utils.ArrayAppender
import io.vallavo.core.utils.CharClassifier
import io.vallavo.core.utils.Logger

/**
 * The lexer part of the parser. Contains all the different things that make the
 * individual nodes. Example:
 *  (1 + #555555) .toString()
 * will be lexed as:
 *  OperatorNode (
 *  NumberNode 1
 *  OperatorNode +
 *  ColorNode #555555
 *  OperatorNode )
 *  OperatorNode .
 *  IdentifierNode toString
 */
class Lexer(private val exprStr: String) {
    /**
     * Index of the next unread character; readers advance it, and backUp moves it back by one.
     */
    private var pos = 0
    val hasNext: Boolean get() = pos < exprStr.length
    /** The next character. Returns null if at the end of the input. */
    private fun peekChar(skipWhitespace: Boolean): Char? {
        // Scans a local copy, so peeking never moves pos.
        var position = pos
        while (position < exprStr.length) {
            val current = exprStr[position++]
            if (!skipWhitespace || !CharClassifier.isWhitespace(current)) return current
        }
        return null
    }

    /** Reads the next character and advances the position. */
    private fun nextChar(): Char? =
        if (hasNext) exprStr[pos++] else {
            Logger.warn("Attempting to pop on EOF")
            null
        }

    /** Un-pops the last popped token. */
    private fun backUp() {
        // Valid only right after a nextChar that returned a character; readers use it to give back
        // the character that ended their token.
        pos--
    }

    fun nextToken(): Node? {
        val c = peekChar(skipWhitespace = true) ?: return null
        return when {
            CharClassifier.isDigit(c) -> readNumber()
            CharClassifier.isAsciiLetter(c) || c == '$' -> readIdentifier()
            c == '"' -> readQuoted()
            c == '`' -> readBacktick()
            c == '#' -> readColor()
            // A leading dot is always a symbol, so ".5" lexes as "." followed by the number 5.
            c == '.' -> readSymbol()
            OperatorNode.isOperator(c.toString()) -> readSymbol()
            c == '(' -> readSymbol()
            c == ')' -> readSymbol()
            c == ',' -> readSymbol()
            else -> readInvalid()
        }
    }

    /**
     * Reads "#" and the letters and digits after it; if isHexColor accepts them, each pair of hex
     * digits gives red, green and blue, e.g. #1A0B0C gives 26, 11, 12. Otherwise the color is null
     * and an INVALID_COLOR_LITERAL error is attached.
     */
    private fun readColor(): ExpressionNode { // #FFFFFF
        val position = pos
        skipWhitespace()
        nextChar() // Pops #
        val colorText = readAlphanumeric()
        val errors = mutableListOf<ExpressionError>()
        val color = if (CharClassifier.isHexColor(colorText)) {
            Color2(
                red = colorText.substring(0, 2).toInt(16),
                green = colorText.substring(2, 4).toInt(16),
                blue = colorText.substring(4, 6).toInt(16),
            )
        } else {
            errors += ExpressionError.create(
                position, "INVALID_COLOR_LITERAL", "#$colorText")
            null
        }
        val source = exprStr.substring(position, pos)
        return ColorNode(color, position, source).apply {
            errors.forEach { ArrayAppender.append(this.errors, it) }
        }
    }

    /**
     * Consumes exactly one character, so each symbol node holds a single character.
     */
    private fun readSymbol(): OperatorNode {
        val position = pos
        skipWhitespace()
        val symbol = nextChar().toString()
        val source = exprStr.substring(position, pos)
        return OperatorNode(symbol, position, source)
    }

    private fun readAlphanumeric(): String {
        var literal = ""
        while (hasNext) {
            val c = peekChar(false) ?: break
            if (CharClassifier.isDigit(c) || CharClassifier.isAsciiLetter(c)) {
                literal += nextChar()
            } else  {
                break
            }
        }
        return literal
    }

    /**
     * readWord consumes up to the next whitespace, letter, digit or SYMBOLS character, and the
     * ErrorNode's source covers that run plus any leading whitespace.
     */
    private fun readInvalid(): ErrorNode {
        val position = pos
        skipWhitespace()
        readWord()
        val source = exprStr.substring(position, pos)
        return ErrorNode(position, source)
    }

    /**
     * Accepts digits and at most one dot; the first other character is handed back, e.g. "1.2.3"
     * yields 1.2 and leaves ".3" for the next token.
     */
    private fun readNumber(): ExpressionNode {
        val position = pos
        skipWhitespace()
        var number = ""
        var hasDot = false
        while (hasNext) {
            val c = nextChar() ?: break
            if (!hasDot && c == '.') {
                hasDot = true
                number += c
            } else if (CharClassifier.isDigit(c)) {
                number += c
            } else {
                backUp()
                break
            }
        }
        val source = exprStr.substring(position, pos)
        return NumberNode(number.toFloat(), position, source)
    }

    /**
     * Letters, digits and underscores continue a name, but "$" is kept only as the first
     * character, so "$a$b" stops before the second "$".
     */
    private fun readIdentifier(): IdentifierNode? {
        val position = pos
        skipWhitespace()
        var name = ""
        while (hasNext) {
            val c = nextChar() ?: break
            if (CharClassifier.isAsciiLetter(c) || CharClassifier.isDigit(c) || c == '_') {
                name += c
            } else if (c == '$' && name.isEmpty()) {
                name += c
            } else {
                backUp()
                break
            }
        }
        return if (name.isNotEmpty()) {
            val source = exprStr.substring(position, pos)
            IdentifierNode(name, position, source)
        } else null
    }

    /** Reads a word. A word is until the next whitespace, operator or number. */
    private fun readWord(): String {
        var word = ""
        while (hasNext) {
            val c = peekChar(skipWhitespace = false) ?: break
            if (CharClassifier.isWhitespace(c) ||
                CharClassifier.isAsciiLetter(c) ||
                CharClassifier.isDigit(c) ||
                OperatorSymbols.SYMBOLS.contains(c)) break
            word += nextChar()
        }
        return word
    }

    /**
     * Consumes the opening quote, lets readString collect text up to the matching quote, then
     * moves any NOT_CLOSED error onto the StringNode.
     */
    private fun readQuoted(): ExpressionNode {
        val position = pos
        skipWhitespace()
        val quote = nextChar()!!
        val tokenBuilder = readString(quote)
        val source = exprStr.substring(position, pos)
        return StringNode(tokenBuilder.text, position, source).apply {
            tokenBuilder.errors.forEach {
                ArrayAppender.append(errors, it)
            }
        }
    }

    /** Reads a string. Starting quote has been pop. */
    private fun readString(ending: Char): TokenBuilder {
        val tokenBuilder = TokenBuilder()
        var isEscapeChar = false

        while (hasNext) {
            val c = nextChar() ?: break
            // After a backslash, "n" gives a newline, and any other character is kept without the
            // backslash, e.g. a backslash followed by t gives "t".
            if (isEscapeChar) {
                when (c) {
                    '\\' -> tokenBuilder.text += "\\"
                    'n' -> tokenBuilder.text += "\n"
                    '\"' -> tokenBuilder.text += "\""
                    else -> tokenBuilder.text += c
                }
                isEscapeChar = false
            } else {
                when {
                    // The closing character is consumed before returning, so pos ends just past
                    // it.
                    c == ending -> return tokenBuilder
                    c == '\\' -> isEscapeChar = true
                    else -> tokenBuilder.text += c
                }
            }
        }
        // Reached only when the input ends before the closing character, so the error position is
        // the end of the input.
        tokenBuilder.errors += ExpressionError.create(pos, "NOT_CLOSED", "$ending")
        return tokenBuilder
    }

    /**
     * Works like readQuoted with backtick delimiters, but builds a LayerNode.
     */
    private fun readBacktick(): ExpressionNode {
        val position = pos
        skipWhitespace()
        val quote = nextChar()!!
        val tokenBuilder = readString(quote)
        val source = exprStr.substring(position, pos)
        return LayerNode(tokenBuilder.text, position, source).apply {
            tokenBuilder.errors.forEach {
                ArrayAppender.append(errors, it)
            }
        }
    }

    /** Skip until the next non-whitespace character. */
    private fun skipWhitespace() {
        // Readers run only after nextToken's peek found a non-whitespace character ahead, so this
        // loop stops before the end of the string.
        while (CharClassifier.isWhitespace(exprStr[pos])) pos++
    }
}
