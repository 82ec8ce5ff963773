/*
 * Advances a position from 0 in fixed time steps. Each step moves the position by the current
 * velocity, then slows the velocity in proportion to position and tension. Motion stops for good
 * once the velocity hits 0.
 */
package app.easing

class SpringMotion(initialVelocity: Float, private val tension: Float) {
    var position = 0f
        private set
    private var velocity: Float
    private var finished = false
    fun step(deltaTime: Float) {
        if (finished) return
        position += velocity * deltaTime
        velocity -= position * tension * deltaTime
        // The velocity is clamped at zero, so the position never decreases; a negative starting
        // velocity finishes after the first step.
        velocity = Math.max(velocity, 0f)
        if (velocity == 0f) {
            finished = true
        }
    }

    fun isFinished(): Boolean {
        return finished
    }

    init {
        velocity = initialVelocity
    }
}
