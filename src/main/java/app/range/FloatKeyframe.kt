/*
 * A keyframe that linearly interpolates one float between its start and end values, with a JSON
 * factory that reads both values under a key the caller chooses.
 */
package app.range

import app.action.parser.JsonValues
import app.settings.JsonMap

class FloatKeyframe(
    start: Float,
    end: Float,
    minValue: Float,
    maxValue: Float,
) : Range<Float>(start, end, minValue, maxValue) {

    fun getValue(offset: Float): Float {
        val pct = fraction(offset)
        // Example: minValue 10, maxValue 30 and a fraction of 0.25 give 10 + 20 * 0.25 = 15.
        return minValue + (maxValue - minValue) * pct
    }

    companion object FloatKeyframeFactory {
        fun parse(entryJson: JsonMap, outPropertyName: String): FloatKeyframe {
            val fromJson = JsonValues.getObject(entryJson, "from")
            val toJson = JsonValues.getObject(entryJson, "to")

            val start = JsonValues.getNumber(fromJson, "range")
            // The same key is read from both "from" and "to", and it must be present in each.
            val startValue = JsonValues.getRequiredFloat(fromJson, outPropertyName)
            val end = JsonValues.getNumber(toJson, "range")
            val endValue = JsonValues.getRequiredFloat(toJson, outPropertyName)
            return FloatKeyframe(
                start,
                end,
                startValue,
                endValue,
            )
        }
    }
}
