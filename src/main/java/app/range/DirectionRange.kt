/*
 * Maps a position within a range to an angle between two rotations, turning in a given
 * RotationDirection. parse reads 'from' and 'to' objects, each with a range position and a
 * required rotation. It also reads a direction name that must match a RotationDirection constant.
 */
package app.range

import app.action.parser.JsonValues
import app.model.enums.RotationDirection
import app.settings.JsonMap
import io.vallavo.core.utils.GeometryUtils
import ui.animation.AnimationException

class DirectionRange(
    rangeStart: Float,
    rangeEnd: Float,
    start: Float,
    end: Float,
    val direction: RotationDirection
) : Range<Float>(rangeStart, rangeEnd, start, end) {

    fun value(position: Float): Float {
        // The sweep from minValue to maxValue follows the direction's rotation sense, so t = 0.5
        // lands halfway along that sweep before normalizing.
        val delta = GeometryUtils.angleDelta(minValue, maxValue, direction.toRotationSense())
        val t = fraction(position)
        return GeometryUtils.normalizeDegrees(minValue + delta * t)
    }

    companion object {
        @Throws(AnimationException::class)
        fun parse(entryJson: JsonMap): DirectionRange {
            val fromJson = JsonValues.getObject(entryJson, "from")
            val toJson = JsonValues.getObject(entryJson, "to")

            val start = JsonValues.getNumber(fromJson, "range")
            val from = JsonValues.getRequiredFloat(fromJson, "rotation")
            val end = JsonValues.getNumber(toJson, "range")
            val to = JsonValues.getRequiredFloat(toJson, "rotation")
            val rawDirection = JsonValues.getString(entryJson, "direction", null)
            // An absent, empty or unmatched name all end in the same AnimationException.
            val direction = rawDirection?.takeIf { it.isNotEmpty() }?.let {
                try {
                    RotationDirection.valueOf(it)
                } catch (_: IllegalArgumentException) {
                    null
                }
            } ?: throw AnimationException("Json object doesn't have the field: direction")

            return DirectionRange(start, end, from, to, direction)
        }
    }
}
