/*
 * Interpolates a width/height pair, where either part may be null, across a range of positions.
 * Each end is read from the 'from' and 'to' objects under property names the caller passes in.
 * value reuses one scratch pair, so a result the caller wants to keep must be copied before the
 * next call.
 */
package app.range

import app.action.parser.JsonValues
import app.layout.MirroredFloatPair
import app.settings.JsonMap
import ui.animation.AnimationException

class SizeRange(
    rangeStart: Float,
    rangeEnd: Float,
    start: MirroredFloatPair,
    end: MirroredFloatPair
) : Range<MirroredFloatPair>(rangeStart, rangeEnd, start, end) {

    private val scratch = MirroredFloatPair()

    fun value(position: Float): MirroredFloatPair {
        val t = fraction(position)
        val lo = minValue
        val hi = maxValue
        // A dimension null at either end stays null. For example, width going from 100 to 200
        // gives 150 at t = 0.5.
        scratch.first = lerpNullable(lo.first, hi.first, t)
        scratch.second = lerpNullable(lo.second, hi.second, t)
        return scratch
    }

    companion object {
        @Throws(AnimationException::class)
        fun parse(entryJson: JsonMap, widthPropName: String, heightPropName: String): SizeRange {
            val fromJson = JsonValues.getObject(entryJson, "from")
            val toJson = JsonValues.getObject(entryJson, "to")

            val start = JsonValues.getNumber(fromJson, "range")
            val from = parseValue(fromJson, widthPropName, heightPropName)
            val end = JsonValues.getNumber(toJson, "range")
            val to = parseValue(toJson, widthPropName, heightPropName)

            return SizeRange(start, end, from, to)
        }

        private fun parseValue(
            json: JsonMap,
            widthPropName: String,
            heightPropName: String
        ): MirroredFloatPair {
            // A missing key gives null for that dimension rather than an error.
            val x = JsonValues.getFloat(json, widthPropName, null)
            val y = JsonValues.getFloat(json, heightPropName, null)
            return MirroredFloatPair(x, y)
        }
    }
}
