/*
 * Holds an opaque RGB colour as three integer channels, with equality over those channels, hex and
 * packed ARGB output, and shared white and black instances.
 */
package app.layout

class Color2(val red: Int, val green: Int, val blue: Int) {
    fun toHex(): String {
        return "#" + red.toHexPair() + green.toHexPair() + blue.toHexPair()
    }

    /**
     * Alpha is read on a 0–100 scale and rounded: 100 × 2.55 + 0.5 truncates to 255, and 50 gives
     * 128. The channels are packed as 0xAARRGGBB, so each one is expected to be within 0–255.
     */
    fun toArgb(alpha: Float): Int {
        return ((alpha * 2.55f + 0.5f).toInt() shl 24) or
                (red shl 16) or (green shl 8) or blue
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Color2) return false

        if (red != other.red) return false
        if (green != other.green) return false
        return blue == other.blue
    }

    /**
     * Mixes the same three channels that equals compares, so equal colours always get equal
     * hashes.
     */
    override fun hashCode(): Int {
        var result = red
        result = 31 * result + green
        result = 31 * result + blue
        return result
    }

    override fun toString(): String {
        return "PPColor(red=$red, green=$green, blue=$blue)"
    }

    companion object {
        @JvmStatic
        val white = Color2(255, 255, 255)
        @JvmStatic
        val black = Color2(0, 0, 0)

        /** The colour of new text. */
        @JvmStatic
        fun defaultColor(): Color2 = black

        /** Color2 has no alpha: a clear fill is white, made invisible by its opacity. */
        @JvmStatic
        fun clear(): Color2 = white

        /**
         * Pads a single hex digit to two lowercase characters, so 10 becomes "0a" and 255 stays
         * "ff".
         */
        private fun Int.toHexPair(): String {
            val v = this.toString(16)
            return if (v.length == 1) {
                "0$v"
            } else {
                v
            }
        }

        fun toHex(red: Int, green: Int, blue: Int): String =
            "#${red.toHexPair()}${green.toHexPair()}${blue.toHexPair()}"
    }
}
