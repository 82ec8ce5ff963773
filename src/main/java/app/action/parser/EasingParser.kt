/*
 * Turns the easing fields of a JSON object into an Easing, optionally reading them under a prefix
 * so one object can hold several easings. CUBIC_BEZIER and SPRING are built from their numeric
 * fields and fall back to LINEAR when reading a required field raises AnimationException. Any
 * other name, with "LINEAR" when the field is absent, goes to EasingFactory.
 */
package app.action.parser

import app.easing.CubicBezierEasing
import app.easing.Easing
import app.easing.EasingFactory
import app.easing.SpringCurve
import app.settings.JsonMap
import io.vallavo.core.utils.DeviceUtils
import ui.animation.AnimationException

internal object EasingParser {
 /**
  * Upper-cases only the first character; an empty string would make substring throw, but every
  * caller here passes a fixed, non-empty field name.
  */
 private fun capitalize(str: String): String {
        val first = DeviceUtils.toUpperCaseEnglish(str.substring(0, 1))
        return first + str.substring(1)
    }

    /**
     * For example, prefix "exit" with field "tension" gives "exitTension"; a null or empty prefix
     * leaves the field name unchanged.
     */
    private fun withPrefix(field: String, prefix: String?): String {
        return if (prefix.isNullOrEmpty()) field else prefix + capitalize(field)
    }

    fun parse(json: JsonMap, prefix: String?): Easing {
        val easingFunction = JsonValues.getString(json, withPrefix("easingFunction", prefix), "LINEAR")
        // Both special names match here regardless of case.
        if ("CUBIC_BEZIER".equals(easingFunction, ignoreCase = true)) {
            return try {
                CubicBezierEasing(
                    JsonValues.getRequiredFloat(json, withPrefix("easingCubicBezierX1", prefix)),
                    JsonValues.getRequiredFloat(json, withPrefix("easingCubicBezierY1", prefix)),
                    JsonValues.getRequiredFloat(json, withPrefix("easingCubicBezierX2", prefix)),
                    JsonValues.getRequiredFloat(json, withPrefix("easingCubicBezierY2", prefix))
                )
            } catch (ignored: AnimationException) {
                EasingFactory.instance.forName("LINEAR")
            }
        }
        if ("SPRING".equals(easingFunction, ignoreCase = true)) {
            return try {
                // Tension and friction come from JSON, while the last two arguments are the same
                // for every spring.
                SpringCurve(
                    JsonValues.getRequiredFloat(json, withPrefix("tension", prefix)),
                    JsonValues.getRequiredFloat(json, withPrefix("friction", prefix)),
                    16L,
                    600
                )
            } catch (ignored: AnimationException) {
                EasingFactory.instance.forName("LINEAR")
            }
        }
        // Any other name, including a lowercase "linear", is passed to forName unchanged.
        return EasingFactory.instance.forName(easingFunction)
    }
}
