/*
 * Builds a new Timeline from the stored expression on each call. SET animates to value with a
 * TimedAnimation, INCREASE adds value through an IncrementAnimation, and DECREASE adds its
 * negation through NegateExpr.
 */
package ui.animation.timeline

import app.animation.IncrementAnimation
import app.animation.TimedAnimation
import app.animation.Timeline
import app.easing.Easing
import app.expression.ast.Expression
import app.expression.ast.NegateExpr
import app.model.enums.AdjustMode

class ValueAnimationBuilder(private val value: Expression, private val operation: AdjustMode) : AnimationBuilder {
    override fun createAnimation(durationMs: Long, easingFunc: Easing): Timeline = when (operation) {
        AdjustMode.SET -> TimedAnimation(value, durationMs, easingFunc)
        AdjustMode.INCREASE -> IncrementAnimation(value, durationMs, easingFunc)
        AdjustMode.DECREASE -> IncrementAnimation(NegateExpr(value, null), durationMs, easingFunc)
    }
}
