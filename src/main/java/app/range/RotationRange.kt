/*
 * Maps a position within a range to an angle between two rotations, sweeping in a given
 * RotationSense. parse needs 'from' and 'to' objects, each with a range position and a rotation.
 * It also needs a direction name that matches a RotationSense constant.
 */
package app.range

import app.action.parser.JsonValues
import app.model.enums.RotationSense
import app.settings.JsonMap
import io.vallavo.core.utils.GeometryUtils
import ui.animation.AnimationException

class RotationRange(
    rangeStart: Float,
    rangeEnd: Float,
    start: Float,
    end: Float,
    private val direction: RotationSense
) : Range<Float>(rangeStart, rangeEnd, start, end) {

    fun value(position: Float): Float {
        // The sweep follows the stored sense rather than the shorter way. With t = 0.5, the result
        // lands halfway along it before normalizing.
        val delta = GeometryUtils.angleDelta(minValue, maxValue, direction)
        val t = fraction(position)
        return GeometryUtils.normalizeDegrees(minValue + delta * t)
    }

    companion object {
        @Throws(AnimationException::class)
        fun parse(entryJson: JsonMap): RotationRange {
            val fromJson = JsonValues.getObject(entryJson, "from")
            val toJson = JsonValues.getObject(entryJson, "to")

            val start = JsonValues.getNumber(fromJson, "range")
            val from = JsonValues.getRequiredFloat(fromJson, "rotation")
            val end = JsonValues.getNumber(toJson, "range")
            val to = JsonValues.getRequiredFloat(toJson, "rotation")
            val rawDirection = JsonValues.getString(entryJson, "direction", null)
            // An absent, empty or unmatched name all throw the same AnimationException, which
            // reports the field as missing.
            val direction = rawDirection?.takeIf { it.isNotEmpty() }?.let {
                try {
                    RotationSense.valueOf(it)
                } catch (_: IllegalArgumentException) {
                    null
                }
            } ?: throw AnimationException("Json object doesn't have the field: direction")

            return RotationRange(start, end, from, to, direction)
        }
    }
}
