/*
 * Gives an easing curve made by stepping a SpringSimulation2 every period milliseconds until it
 * reports finished or maxDuration samples are taken.
 */
package app.easing

class SpringCurve(tension: Float, friction: Float, period: Long, maxDuration: Int) : SampledCurve(SpringSource(tension, friction), period, maxDuration) {
    private class SpringSource(tension: Float, friction: Float) : SampleSource {
        private val spring: SpringSimulation2

        override val isDone: Boolean
            get() = spring.isFinished()

        override fun sample(delta: Long): Float {
            // The period arrives in milliseconds and is turned into seconds for the simulation.
            return spring.step(delta / 1_000f)
        }

        init {
            spring = SpringSimulation2(tension, friction)
        }
    }
}
