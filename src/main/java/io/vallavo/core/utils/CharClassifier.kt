/*
 * Classifies ASCII characters with plain range checks: hex digits, letters, decimal digits and
 * four whitespace characters. isHexColor accepts exactly six hex digits in either case, with no
 * leading #.
 */
package io.vallavo.core.utils

object CharClassifier {
    /**
     * Checks whether the string consists of exactly six hex digits.
     */
    fun isHexColor(str: String): Boolean {
        if (str.length != 6) return false
        for (c in str) {
            if (!isHexDigit(c)) return false
        }
        return true
    }

    private fun isHexDigit(c: Char): Boolean =
        c in '0'..'9' || c in 'a'..'f' || c in 'A'..'F'
    fun isAsciiLetter(c: Char): Boolean =
        c in 'a'..'z' || c in 'A'..'Z'
    fun isDigit(c: Char): Boolean =
        c in '0'..'9'
    fun isWhitespace(c: Char): Boolean =
        c == ' ' || c == '\t' || c == '\n' || c == '\r'
}
