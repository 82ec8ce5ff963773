/*
 * Interpolates an x/y pair, where either part may be null, across a range of positions. parse
 * reads each end from the 'from' and 'to' objects. value writes into one shared scratch pair, so
 * each call overwrites the pair returned by the call before.
 */
package app.range

import app.action.parser.JsonValues
import app.layout.FloatPair
import app.settings.JsonMap
import ui.animation.AnimationException

class PointRange(
    rangeStart: Float,
    rangeEnd: Float,
    start: FloatPair,
    end: FloatPair
) : Range<FloatPair>(rangeStart, rangeEnd, start, end) {

    private val scratch = FloatPair()

    fun value(position: Float): FloatPair {
        val t = fraction(position)
        val lo = minValue
        val hi = maxValue
        // A coordinate missing at either end stays null. For example, first going from 0 to 100
        // gives 25 at t = 0.25.
        scratch.first = lerpNullable(lo.first, hi.first, t)
        scratch.second = lerpNullable(lo.second, hi.second, t)
        return scratch
    }

    companion object {
        @Throws(AnimationException::class)
        fun parse(entryJson: JsonMap, propSuffix: String?): PointRange {
            val fromJson = JsonValues.getObject(entryJson, "from")
            val toJson = JsonValues.getObject(entryJson, "to")

            val start = JsonValues.getNumber(fromJson, "range")
            val from = parseValue(fromJson, propSuffix)
            val end = JsonValues.getNumber(toJson, "range")
            val to = parseValue(toJson, propSuffix)

            return PointRange(start, end, from, to)
        }

        private fun parseValue(json: JsonMap, propSuffix: String?): FloatPair {
            // With propSuffix "size", the keys become sizeX and sizeY. Without a suffix, they are
            // x and y.
            val x = if (propSuffix == null)
                JsonValues.getFloat(json, "x", null)
            else
                JsonValues.getFloat(json, "${propSuffix}X", null)
            val y = if (propSuffix == null)
                JsonValues.getFloat(json, "y", null)
            else
                JsonValues.getFloat(json, "${propSuffix}Y", null)
            // A missing key gives a null coordinate rather than an error.
            return FloatPair(x, y)
        }
    }
}
