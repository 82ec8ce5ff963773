/*
 * Builds a precomputed decay animation for a fling, or gives null when the fling is too slow or
 * starts outside the bounds. The whole path is simulated up front into a Sampler, which
 * SamplerAnimation then plays back.
 */
package app.easing

import app.animation.FloatTimer
import kotlin.math.abs

class DecayCurveFactory : CurveFactory {
    override fun createCurve(start: Float, velocity: Float, min: Float, max: Float): FloatTimer? {
        // Needs a speed of at least 50 in either direction and a start strictly between min and
        // max; for example, a velocity of -40 or a start equal to min gives null.
        return if (abs(velocity) >= 50f && start > min && start < max) DecayAnimation(start, velocity, min, max) else null
    }

    class DecayAnimation(start: Float, velocity: Float, min: Float, max: Float) : SamplerAnimation(sample(start, velocity, min, max)) {
        companion object {
            // Runs the simulation at 120 steps per second until it comes to rest
            private fun sample(start: Float, velocity: Float, min: Float, max: Float): Sampler<Float> {
                // Sample 0 is the start value at time 0, so sample i holds the position after i
                // steps, at i/120 seconds.
                val sampler = Sampler<Float>(0.0, (1f / 120).toDouble(), start)
                val sim = SpringSimulation(start, velocity, 1.6f, min, max)
                while (!sim.isAtRest()) {
                    sim.step(1f / 120)
                    sampler.add(sim.position)
                }
                return sampler
            }
        }
    }
}
