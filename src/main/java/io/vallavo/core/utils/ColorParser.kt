/*
 * Parses a hex color such as "fa0", "#ffaa00" or "#ffaa00cc" into a Color2. It returns the default
 * when the input is null or too short, and null when the digits fail to parse.
 */
package io.vallavo.core.utils

import app.layout.Color2

object ColorParser {
    fun parseColor(colorStr: String?, defaultColor: Color2?): Color2? {
        var str = colorStr ?: return defaultColor

        if (!str.startsWith("#")) {
            str = "#$str"
        }

        if (str.length < 4) {
            return defaultColor
        }

        // Four to six characters expand the first three digits, so "#fa0" becomes "#ffaa00".
        // Longer strings keep only the first six digits, which drops any alpha.
        val output = if (str.length < 7) {
            "#${str[1]}${str[1]}${str[2]}${str[2]}${str[3]}${str[3]}"
        } else {
            str.substring(0, 7)
        }

        var color: Color2? = null
        try {
            val r = output.substring(1, 3).toInt(16)
            val g = output.substring(3, 5).toInt(16)
            val b = output.substring(5, 7).toInt(16)
            color = Color2(r, g, b)
        } catch (e: Exception) {
        }

        return color
    }
}
