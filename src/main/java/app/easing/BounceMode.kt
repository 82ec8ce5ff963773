/*
 * Pairs each mode with an amplitude and a curve factory: BOUNCE builds a SpringAnimationFactory,
 * NONE a DecayCurveFactory, each call creating a new factory.
 */
package app.easing

enum class BounceMode {
    BOUNCE {
        override val amplitude = 0.4f

        override fun createFactory(): CurveFactory {
            return SpringAnimationFactory()
        }
    },
    NONE {
        override val amplitude = 0.0f

        override fun createFactory(): CurveFactory {
            return DecayCurveFactory()
        }
    };

    abstract val amplitude: Float
        get

    abstract fun createFactory(): CurveFactory
}
