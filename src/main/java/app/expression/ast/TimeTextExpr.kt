/*
 * Produces the current device time as h:mm text with an optional AM/PM suffix. Number and color
 * requests go through the base class coercions, and the node is built with no error observer.
 */
package app.expression.ast

import app.layout.Color2
import io.vallavo.core.utils.DeviceUtils
import app.binding.VariableBinding

class TimeTextExpr(private val showAmPm: Boolean) :
    Expression(DataType.STRING, null) {

    override fun evaluateLayer(): Scope? = coerceToLayer()

    override fun evaluateNumber(): Float? = coerceToNumber()

    override fun evaluateColor(): Color2? = coerceToColor()

    override fun evaluateString(): String {
        val dt = DeviceUtils.getCurrentDateTime()
        // The value at index 3 is treated as a 0 to 23 hour. Example: 13 with minute 5 gives hr12
        // 1 and mm "05", so the result is "1:05 PM" when showAmPm is set.
        val rawHour = dt[3]
        val minute = dt[4]

        // Determine AM/PM from the original hour
        val amPm = if (rawHour >= 12) "PM" else "AM"

        // Convert to 12-hour format hour: (rawHour + 11) % 12 + 1
        // 0 -> 12, 1-11 -> 1-11, 12 -> 12, 13 -> 1, ..., 23 -> 11
        val hr12 = (rawHour + 11) % 12 + 1

        val mm = minute.toString().padStart(2, '0')
        return if (showAmPm) {
            "$hr12:$mm $amPm"
        } else {
            "$hr12:$mm"
        }
    }

    override fun getVariableBinding(): VariableBinding<*>? = null

    override fun forEachNode(fn: (Expression) -> Unit) {
        fn(this)
    }
}
