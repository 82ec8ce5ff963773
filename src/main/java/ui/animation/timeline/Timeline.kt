package ui.animation.timeline

import app.animation.ColorProperty
import app.animation.FloatProperty
import app.easing.Easing
import app.expression.ast.Expression
import app.trigger.VariableMessage
import io.vallavo.core.utils.Interpolations

/**
 * Container for timed float property animations, color value assignments and update listeners.
 */
class Timeline(
    layerId: String,
    private val fDuration: Expression,
    private val easingFunc: Easing
) : VariableMessage(layerId, null, false) {

    /**
     * Each list runs in insertion order on every tick, and duplicates are kept.
     */
    private val animations = mutableListOf<AnimatedProperty>()
    private val valueAssignments = mutableListOf<ValueAssignment>()
    private val updateListeners = mutableListOf<(Long) -> Unit>()

    /**
     * Evaluates the timeline duration and stores it.
     * @return the computed duration
     */
    override val durationMs: Long get() {
        // The evaluated duration is stored in duration, so the base message always holds the
        // latest value.
        val totalDuration = Interpolations.toMillis(fDuration, 0L)
        duration = totalDuration
        return totalDuration
    }

    /**
     * Updates all animations to the specified time.
     * @param time the current time
     */
    override fun onTick(time: Long) {
        // A new animation is built every tick with durationMs as its duration, so value
        // expressions are re-read each frame.
        animations.forEach { animated ->
            val animation = animated.animationBuilder.createAnimation(durationMs, easingFunc)
            animated.property.animate(animation, time)
        }

        // An assignment whose expression gives no color is skipped for this tick only. Colors run
        // after float animations and before listeners.
        valueAssignments.forEach { assignment ->
            val color = assignment.value.evaluateColor() ?: return@forEach
            assignment.property.animateWithEasing(color, time, durationMs, easingFunc)
        }

        // Listeners run last, so they see properties already updated. They receive durationMs,
        // not the tick's time argument.
        updateListeners.forEach { listener ->
            listener(durationMs)
        }
    }

    /**
     * Adds a color property assignment to the timeline.
     * @param property the color property to assign
     * @param value the expression evaluated on each tick
     */
    fun addValueAssignment(property: ColorProperty, value: Expression) {
        valueAssignments += ValueAssignment(property, value)
    }

    /**
     * Adds an animation for a float property.
     * @param property the float property to animate
     * @param animationBuilder the animation builder
     */
    fun addAnimation(property: FloatProperty, animationBuilder: AnimationBuilder) {
        animations += AnimatedProperty(property, animationBuilder)
    }

    /**
     * Adds a listener to be called on each timeline update.
     * @param runnable the callback that receives the current time
     */
    fun addUpdateListener(runnable: (Long) -> Unit) {
        updateListeners += runnable
    }

    /**
     * Binds a float property with its animation builder.
     */
    class AnimatedProperty(val property: FloatProperty, val animationBuilder: AnimationBuilder)

    /**
     * Binds a color property to an expression value.
     */
    class ValueAssignment(val property: ColorProperty, val value: Expression)
}
