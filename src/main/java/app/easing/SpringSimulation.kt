/*
 * Advances an Integrator whose acceleration is −stiffness times velocity, and copies its x and y
 * into position and velocity after each step.
 */
package app.easing

import app.motion.Integrator
import kotlin.math.abs

/**
 * Velocity-damped motion (acceleration = -stiffness * velocity) that comes to rest
 * once its speed drops below 30 or it reaches one of the optional bounds.
 */
class SpringSimulation(
    position: Float,
    velocity: Float,
    private val stiffness: Float,
    private val minValue: Float? = null,
    private val maxValue: Float? = null
) {
    private var atRest = false

    var position: Float = position
        private set

    var velocity: Float = velocity
        private set

    private val integrator = Integrator(position, velocity) { _, vel ->
        -vel * stiffness
    }

    fun isAtRest(): Boolean = atRest

    fun step(deltaTime: Float) {
        // Once atRest is set it stays set, and any later step does nothing.
        if (!atRest) {
            integrator.step(deltaTime)
            position = integrator.x
            velocity = integrator.y

            // Dropping below 30 also zeroes velocity, which SpringPathBuilder reads as the motion
            // having ended on its own.
            if (abs(velocity) < 30f) {
                velocity = 0f
                atRest = true
            }

            val min = minValue
            // A bound clamps position and stops the motion but leaves velocity unchanged.
            if (min != null && position <= min) {
                position = min
                atRest = true
            }

            val max = maxValue
            if (max != null && position >= max) {
                position = max
                atRest = true
            }
        }
    }
}
