/*
 * Turns numbers into short display strings and strings into numbers or colors for the expression
 * nodes; each method returns null for a null input.
 */
package app.expression.ast

import app.layout.Color2
import io.vallavo.core.utils.ColorParser
import kotlin.math.round

/**
 * A utility object that handles conversion between values of different types.
 */
object ValueConverter {
    // Rounds to two decimals and drops trailing zeros and a trailing decimal point
    fun formatNumber(value: Float?): String? {
        if (value == null) {
            return null
        }
        // Adding 0.0f turns -0.0 into 0.0, so -0.001 comes out as "0" rather than "-0". The
        // rounding sends ties to even, so 0.125 gives "0.12", and 3.0 prints as "3.0" and is
        // trimmed to "3".
        var numberString = (round(value * 100f) / 100f + 0.0f).toString()
        // Float.toString uses exponent form for large values, for example 1.2345678E7. Such values
        // are printed as a whole Long instead, here "12345678", or give null outside the checked
        // range.
        if (numberString.indexOf('e') >= 0 || numberString.indexOf('E') >= 0) {
            if (value in -9.223372E18f..9.223372E18f) {
                return value.toLong().toString()
            }
            return null
        }
        val index = numberString.indexOf('.')
        if (index >= 0 && numberString.length > index + 3) {
            numberString = numberString.substring(0, index + 3)
        }
        while (numberString.contains(".") && (numberString.endsWith("0") || numberString.endsWith("."))) {
            numberString = numberString.substring(0, numberString.length - 1)
        }
        return numberString
    }

    fun isFinite(value: Float?): Boolean = value != null && value.isFinite()

    fun parseNumber(value: String?): Float? {
        if (value == null) {
            return null
        } else if (value.isEmpty()) {
            // An empty string counts as 0 rather than as a failed parse.
            return 0.0f
        }
        return try {
            value.toFloat()
        } catch (nfe: Exception) {
            null
        }
    }

    fun parseColor(value: String?): Color2? {
        if (value != null) {
            return ColorParser.parseColor(value, null)
        } else {
            return null
        }

    }
}
