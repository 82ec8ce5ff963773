/*
 * Interpolates a color stop between two keyframe endpoints and builds such keyframes from JSON.
 * parse reads the "from" and "to" objects into a range start, a range end and two ColorStops.
 * getValue then turns a position into a fraction and blends the RGB channels and the opacity of
 * the two stops into one shared ColorStop.
 */
package app.range

import app.action.parser.JsonValues
import app.layout.Color2
import app.layout.ColorStop
import app.settings.JsonMap
import io.vallavo.core.utils.ColorParser

class ColorKeyframe(
    start: Float,
    end: Float,
    startValue: ColorStop,
    endValue: ColorStop,
) : Range<ColorStop>(start, end, startValue, endValue) {

    /**
     * Every getValue call reuses this instance and returns it, so a caller must read the result
     * before the next call overwrites it.
     */
    private val value = ColorStop()

    fun getValue(position: Float): ColorStop {
        val fraction = fraction(position)
        val min = minValue
        val max = maxValue

        // Color is blended only when both endpoints have one, so a stop parsed without a color
        // leaves the result colorless at every position.
        if (min.color == null || max.color == null) {
            value.color = null
        } else {
            val r = lerpInt(min.color!!.red, max.color!!.red, fraction)
            val g = lerpInt(min.color!!.green, max.color!!.green, fraction)
            val b = lerpInt(min.color!!.blue, max.color!!.blue, fraction)
            value.color = Color2(r, g, b)
        }

        value.opacity = lerpNullable(min.opacity, max.opacity, fraction)

        return value
    }

    companion object ColorKeyframeFactory {
        fun parse(entryJson: JsonMap): ColorKeyframe {
            val fromJson = JsonValues.getObject(entryJson, "from")
            val toJson = JsonValues.getObject(entryJson, "to")
            // Both "range" bounds come from the nested from/to objects, not from entryJson itself;
            // a missing color or opacity becomes null rather than a default.
            return ColorKeyframe(
                JsonValues.getNumber(fromJson, "range"),
                JsonValues.getNumber(toJson, "range"),
                ColorStop(
                    color = ColorParser.parseColor(
                        colorStr = JsonValues.getString(fromJson, "color", null),
                        defaultColor = null
                    ),
                    opacity = JsonValues.getFloat(fromJson, "opacity", null)
                ),
                ColorStop(
                    color = ColorParser.parseColor(
                        colorStr = JsonValues.getString(toJson, "color", null),
                        defaultColor = null
                    ),
                    opacity = JsonValues.getFloat(toJson, "opacity", null)
                ),
            )
        }
    }
}
