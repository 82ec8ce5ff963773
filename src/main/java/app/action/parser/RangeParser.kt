/*
 * Turns a JSON range description into a float predicate. The rangeType string picks the
 * comparison, and each bound is read as a number and converted to the unit's base value before the
 * predicate is built. parseRange is the single entry point, and readValue performs every bound
 * read.
 */
package app.action.parser

import app.model.enums.MeasureUnit
import app.settings.JsonMap
import ui.animation.AnimationException
import app.predicate.BetweenPredicate
import app.predicate.ComparisonOp
import app.predicate.FloatPredicate
import app.predicate.GreaterOrEqualPredicate
import app.predicate.LessOrEqualPredicate
import app.predicate.OutsideRangePredicate

/**
 * Parses range predicates from `rangeType` + `rangeFrom`/`rangeTo`.
 * For angle units, a between range whose `rangeTo < rangeFrom` is interpreted as
 * "outside [rangeTo, rangeFrom]".
 */
@Suppress("CyclomaticComplexMethod")
object RangeParser {

    /**
     * Passes the raw number through unit.toBaseValue, so every predicate compares in base units
     * rather than in the units the JSON was written in.
     */
    private fun readValue(json: JsonMap, key: String, unit: MeasureUnit): Float =
        unit.toBaseValue(JsonValues.getNumber(json, key))

    /**
     * Parses a range object into a [FloatPredicate], converting its bounds with [unit].
     */
    fun parseRange(json: JsonMap, unit: MeasureUnit): FloatPredicate {
        // A missing rangeType, an empty one, or a name that matches no ComparisonOp constant all
        // end in the same missing-field exception, because valueOf failures are turned into null.
        val rangeType = JsonValues.getString(json, "rangeType", null)
            ?.takeIf { it.isNotEmpty() }
            ?.let { try { ComparisonOp.valueOf(it) } catch (e: IllegalArgumentException) { null } }
            ?: throw AnimationException("Json object doesn't have the field: rangeType")

        if (rangeType == ComparisonOp.BT) {
            val from = readValue(json, "rangeFrom", unit)
            val to = readValue(json, "rangeTo", unit)
            // The angle check runs on the converted bounds, so the swap decision depends on base
            // values.
            return if (unit.isAngle()) {
                // For example, base values from 350 and to 10 give OutsideRangePredicate(10, 350),
                // while equal bounds stay a between range.
                if (to >= from) BetweenPredicate(from, to) else OutsideRangePredicate(to, from)
            } else {
                // Non-angle units keep the bounds exactly as read, even when rangeTo is below
                // rangeFrom.
                BetweenPredicate(from, to)
            }
        }
        return when (rangeType) {
            ComparisonOp.NBT -> OutsideRangePredicate(
                readValue(json, "rangeFrom", unit),
                readValue(json, "rangeTo", unit),
            )
            // GTE reads only rangeFrom and LTE reads only rangeTo, so the other bound field is
            // never looked up.
            ComparisonOp.GTE -> GreaterOrEqualPredicate(readValue(json, "rangeFrom", unit))
            ComparisonOp.LTE -> LessOrEqualPredicate(readValue(json, "rangeTo", unit))
            else -> throw AnimationException("Unhandled rangeType: $rangeType")
        }
    }

}
