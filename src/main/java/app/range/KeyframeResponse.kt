/*
 * Common base for keyframe responses. Subclasses add entries to a RangeSelector, and on each
 * update they select the entry for a position and write its value through applyColor or
 * applyFloat. An optional easing, set beforehand, decides whether those writes happen at once or
 * animate from the given time.
 */
package app.range

import app.animation.CircularAnimation
import app.animation.ColorProperty
import app.animation.FloatProperty
import app.animation.TimedAnimation
import app.expression.ast.NumberExpr
import app.expression.ast.ResponseTracker
import app.interaction.effect.ConditionalResponses
import app.layer.Layer
import app.layout.Color2
import app.layout.Timing
import app.model.enums.MeasureUnit
import app.response.LayerResponse

abstract class KeyframeResponse<E : Range<*>>(
    layer: Layer?,
    updater: ResponseTracker?,
) : LayerResponse(layer, updater) {

    /**
     * Subclasses call select(position) on it, and resetSelection forwards to its reset.
     */
    val entries = RangeSelector<E>()

    private val subResponses: MutableList<ConditionalResponses> = mutableListOf()
    private var easing: Timing? = null

    /**
     * Every shown subclass returns false when no entry matches and true once a value was applied.
     */
    abstract fun update(position: Float, time: Long): Boolean

    fun addEntry(entry: E) {
        entries.add(entry)
    }

    fun resetSelection() {
        entries.reset()
    }

    fun setEasing(easing: Timing?) {
        this.easing = easing
    }


    fun applyColor(property: ColorProperty, value: Color2, time: Long) {
        val key = easing
        // With null easing the color is set at once; otherwise it animates from time using that
        // easing.
        if (key == null) {
            property.setColor(value)
        } else {
            property.animate(value, time, key)
        }
    }


    fun applyFloat(property: FloatProperty, value: Float, time: Long) {
        val key = easing
        // Without easing, a running animation is left alone
        if (key == null && property.isAnimating()) return
        if (key == null) {
            property.setImmediate(value)
        } else if (property.unit == MeasureUnit.DEGREE) {
            property.animate(
                CircularAnimation(NumberExpr(value), key, 360f, CircularAnimation.RotationDirection.NEAR),
                time
            )
        } else {
            property.animate(TimedAnimation(NumberExpr(value), key), time)
        }

        subResponses.forEach { effect ->
            effect.update(value, time)
        }
    }

}
