/*
 * Formats floats with fixed decimal places and optional digit grouping. parseFormat compiles a
 * pattern once and caches it in FormatCache. format then prints the value as plain decimal text,
 * rounds the fraction with roundDigits, carries into the integer part and inserts group
 * separators.
 */
package app.expr.functions

import kotlin.math.round

/// Number format compiled from a string format.
public class NumberFormat(
    private val groupSeparator: String?,
    private val groupSize: Int,
    private val decimalSeparator: String?,
    private val decimalPlaces: Int
) {
    public fun format(f: Float): String? {
        // Without a decimal part the value is rounded to a whole number first, so the fraction is
        // zero and no carry can occur.
        val text = if (decimalSeparator != null && decimalPlaces > 0) {
            plainNumberText(f)
        } else {
            plainNumberText(round(f.toDouble()).toFloat())
        } ?: return null

        val parts = text.split('.')
        val intPart = parts[0]
        val fracPart = if (parts.size > 1) parts[1] else "0"

        val rounded = roundDigits(fracPart, decimalPlaces)
        val frac = rounded.first
        val roundedPre = rounded.second

        // A carry moves the integer away from zero: 1.996 with two places gives fraction 00 plus a
        // carry, so 1 becomes 2 and the output is 2.00.
        val finalInt = if (roundedPre) addInt(intPart, if (intPart.startsWith('-')) -1 else 1) else intPart
        val groupedInt = groupDigits(finalInt)

        return if (decimalSeparator != null && decimalPlaces > 0) {
            "$groupedInt$decimalSeparator$frac"
        } else {
            groupedInt
        }
    }

    private fun addInt(number: String, addValue: Int): String {
        return (number.toInt() + addValue).toString()
    }

    private fun groupDigits(number: String): String {
        if (groupSeparator == null || groupSize <= 0) return number

        var result = ""
        for (index in 0 until number.length) {
            // Walking from the right, a separator goes before every groupSize-th character except
            // a minus sign, so with size 3, -123 stays -123 and -1234 becomes -1,234.
            if (index != 0 && index % groupSize == 0 && number[number.length - index - 1] != '-') {
                result = groupSeparator + result
            }
            result = number[number.length - index - 1] + result
        }

        return result
    }

    public companion object {
        public fun parseFormat(formatString: String): NumberFormat? {
            // The check uses containsKey rather than a null test, so rejected patterns stay cached
            // as null and are not recompiled.
            if (!FormatCache.cache.containsKey(formatString)) {
                FormatCache.cache[formatString] = compileFormat(formatString)
            }
            return FormatCache.cache[formatString]
        }

        /**
         * Scans right to left: trailing zeros count decimal places, the next character is the
         * decimal separator, hashes set the group size, then comes the group separator and only
         * hashes after it. For example, #,###.00 gives two places and groups of 3, while #,##0.00
         * returns null.
         */
        private fun compileFormat(formatString: String): NumberFormat? {
            var index = formatString.length - 1
            var state = 1  // 1 decimals, 2 integer digits, 3 after group separator

            var decimalPlaces = 0
            var groupSize = 0
            var groupSeparator: String? = null
            var decimalSeparator: String? = null

            while (index >= 0) {
                val char = formatString[index]
                index--
                when (state) {
                    1 -> {
                        if (char == '0') {
                            decimalPlaces++
                        } else if (char == '#') {
                            if (decimalPlaces != 0) return null
                            groupSize++
                            state = 2
                        } else {
                            state = 2
                            decimalSeparator = char.toString()
                        }
                    }
                    2 -> {
                        if (char == '#') {
                            groupSize++
                        } else if (char == '0') {
                            return null
                        } else {
                            groupSeparator = char.toString()
                            state = 3
                        }
                    }
                    3 -> {
                        if (char != '#') return null
                    }
                }
            }

            // Group size only counts if a separator was found, so #### alone means no grouping.
            if (groupSeparator == null) {
                groupSize = 0
            }

            return NumberFormat(groupSeparator, groupSize, decimalSeparator, decimalPlaces)
        }

        /**
         * Rounds half up from the first dropped digit and carries leftward through nines; the
         * Boolean reports a carry out of the leftmost kept digit. For example, 996 with 2 digits
         * becomes 00 with carry true.
         */
        public fun roundDigits(number: String, digits: Int): Pair<String, Boolean> {
            val paddedNumber = number.padEnd(digits, '0')
            var roundPre = paddedNumber.length > digits && paddedNumber[digits] >= '5'
            var result = ""

            for (index in (digits - 1) downTo 0) {
                var char = paddedNumber[index]
                if (roundPre) {
                    if (char == '9') {
                        char = '0'
                        roundPre = true
                    } else {
                        char++
                        roundPre = false
                    }
                }
                result = char + result
            }

            return Pair(result, roundPre)
        }

        private fun plainNumberText(number: Number): String? {
            // Float.toString switches to E notation for very small and very large magnitudes,
            // hence the checks below.
            val text = number.toString().lowercase()
            // Tiny values in scientific notation are shown as zero, large ones can't be formatted
            if (text.indexOf("e-") >= 0) return "0"
            if (text.indexOf('e') >= 0) return null
            return text
        }
    }
}
