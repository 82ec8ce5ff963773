/*
 * Enumerates property keys, each with a string constructor argument. The companion object offers a
 * helper that encodes a boolean as a one-letter flag.
 */
package app.animation

enum class PropertyKey2(key: String) {
    IS_PLAYING("isPlaying"),
    IS_REPEATING("isRepeating"),
    ORIGIN_X("originX"),
    ORIGIN_Y("originY"),
    R3_AXIS("r3Axis"),
    R3_PIVOT_X("r3PivotX"),
    R3_PIVOT_Y("r3PivotY"),
    R3_DEPTH("r3Depth"),
    BORDER_POSITION("borderPosition"),
    BLUR_STYLE("blurStyle"),
    FONT_SIZE("fontSize"),
    LETTER_SPACING("letterSpacing"),
    LINE_HEIGHT("lineHeight"),
    AUTO_LINE_HEIGHT("autoLineHeight"),
    TEXT_ALIGN("textAlign"),
    VERTICAL_ALIGN("verticalAlign"),
    FONT("font"),
    SIZE_MODE("sizeMode"),
    TEXT("text");

    companion object {
        /**
         * Returns "T" for true and "F" for false.
         */
        fun toFlag(flag: Boolean) = if (flag) "T" else "F"
    }
}
