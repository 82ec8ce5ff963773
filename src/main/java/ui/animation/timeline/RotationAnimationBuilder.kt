/*
 * Builds a rotation Timeline from the stored adjust mode and rotation sense. SET creates a
 * CircularAnimation toward value, passing 360f and a direction derived from the sense. INCREASE
 * and DECREASE create an IncrementAnimation by value. The value is negated for INCREASE with CCW
 * and for DECREASE with CW.
 */
package ui.animation.timeline

import app.animation.CircularAnimation
import app.animation.IncrementAnimation
import app.animation.Timeline
import app.easing.Easing
import app.expression.ast.Expression
import app.expression.ast.NegateExpr
import app.model.enums.AdjustMode
import app.model.enums.RotationSense

class RotationAnimationBuilder(
    private val value: Expression,
    private val operation: AdjustMode,
    private val direction: RotationSense
) : AnimationBuilder {
    override fun createAnimation(durationMs: Long, easingFunc: Easing): Timeline = when (operation) {
        AdjustMode.SET -> {
            val dir = CircularAnimation.RotationDirection.fromRotation(direction)
            CircularAnimation(value, durationMs, easingFunc, 360f, dir)
        }
        AdjustMode.INCREASE -> {
            val expr = when (direction) {
                RotationSense.CW -> value
                RotationSense.CCW -> NegateExpr(value, null)
                // BOTH passes value through without negation in either mode.
                RotationSense.BOTH -> value
            }
            IncrementAnimation(expr, durationMs, easingFunc)
        }
        AdjustMode.DECREASE -> {
            val expr = when (direction) {
                RotationSense.CW -> NegateExpr(value, null)
                RotationSense.CCW -> value
                RotationSense.BOTH -> value
            }
            IncrementAnimation(expr, durationMs, easingFunc)
        }
    }
}
