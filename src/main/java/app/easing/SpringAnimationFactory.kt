/*
 * Builds a fling curve as positions sampled every 1/120 and played back by a SamplerAnimation;
 * createCurve returns null when no motion is needed. SpringPathBuilder does all its work in init.
 * From outside [0, end] it only eases back. From inside at a speed of at least 50, it runs a
 * velocity-damped spring; if that leaves the range still moving outward, it adds a decay past the
 * bound and then eases back. The position and velocity fields carry state between these phases.
 */
package app.easing

import app.animation.FloatTimer
import kotlin.math.abs

class SpringAnimationFactory : CurveFactory {

    override fun createCurve(start: Float, velocity: Float, extra: Float, end: Float): FloatTimer? {
        // No curve when the speed is below 50 and the start lies within [0, end]
        val inRange = !(abs(velocity) >= 50f)
        val valInRange = !(start < 0f) && !(start > end)
        return if (inRange && valInRange) {
            null
        } else {
            SpringAnimation(start, velocity, end)
        }
    }

    class SpringAnimation(start: Float, velocity: Float, end: Float) :
        SamplerAnimation(SpringPathBuilder(start, velocity, end).sampler)

    /**
     * Samples the motion from the start position into a Sampler at a step of 1/120.
     */
    private class SpringPathBuilder(
        start: Float,
        velocity: Float,
        private val end: Float
    ) {
        private var velocity: Float
        private var position: Float
        val sampler: Sampler<Float> = Sampler(0.0, (1f / 120f).toDouble(), start)

        init {
            position = start
            this.velocity = velocity

            // Start outside [0, end]: ease back into range
            if (position < 0.0f || position > end) {
                fillEaseOut()
            } else {
                if (abs(this.velocity) >= 50f) {
                    simulateSpring()

                    // Only simulate decay if spring didn't snap to zero velocity
                    if (this.velocity != 0.0f) {
                        simulateDecay()
                        fillEaseOut()
                    }
                }
            }
        }

        private fun fillEaseOut() {
            val positionStart = position
            // The target is 0 from below and end otherwise. For example, position −20 gives
            // displacement 20, and the samples rise from −20 to 0 as t steps from 0 to 0.4.
            val displacement = (if (positionStart < 0f) 0f else end) - positionStart

            var t = 0.0f
            val interval = 0.4f
            while (t <= interval) {
                val eased = EASE_OUT.valueAt(t / interval)
                sampler.add(positionStart + displacement * eased)
                t += 1f / 120f
            }
        }

        private fun simulateSpring() {
            val spring = SpringSimulation(position, velocity, 1.6f)

            while (!spring.isAtRest()) {
                spring.step(1f / 120f)
                position = spring.position
                velocity = spring.velocity
                sampler.add(position)

                // Stops as soon as the motion crosses a bound while still moving outward, which
                // leaves velocity nonzero for the decay phase.
                if ((velocity < 0.0f && position < 0.0f) ||
                    (velocity > 0.0f && position > end)) {
                    break
                }
            }
        }

        private fun simulateDecay() {
            // direction points away from the range, so decayVel is positive and decay.position is
            // laid out outward from the crossing point.
            val direction = if (position < 0.0f) -1.0f else 1.0f
            val decayVel = velocity * direction
            val decay = SpringMotion(decayVel, 600f)
            val origin = position

            while (!decay.isFinished()) {
                decay.step(1f / 120f)
                val value = origin + direction * decay.position
                position = value
                sampler.add(value)
            }
        }
    }

    companion object {
        val EASE_OUT: Easing = EasingFactory.instance.forName("EASE_OUT.CUBIC")
    }
}
