/*
 * Steps a damped spring from position 0 toward 1 through an Integrator and marks itself finished
 * once it settles near 1.
 */
package app.easing

import app.motion.Integrator

class SpringSimulation2(tension: Float, friction: Float) {
    private val friction: Float
    private val tension: Float
    private var finished = false
    private val solver: Integrator

    fun isFinished(): Boolean {
        return finished
    }

    fun step(timeDelta: Float): Float {
        solver.step(timeDelta)
        // Both solver.x and solver.y must be within 0.01 at once; after that, isFinished stays
        // true, but step still advances the solver.
        if (Math.abs(solver.x - 1) <= 0.01f && Math.abs(solver.y) <= 0.01f) {
            finished = true
        }
        return solver.x
    }

    init {
        this.friction = friction
        this.tension = tension
        // Damped spring pulling the position towards 1
        solver = Integrator(0f, 0f) { x, velocity -> this.tension * (1 - x) - this.friction * velocity }
    }
}
