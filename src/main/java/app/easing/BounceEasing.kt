/*
 * Gives a bounce easing chosen by type string. EASE_IN mirrors the ease-out curve, EASE_IN_OUT
 * joins two half-scaled copies at t = 0.5, and any other string gives ease-out.
 */
package app.easing

internal class BounceEasing(private val type: String) : Easing() {

    private fun easeIn(t: Float): Float {
        return 1f - easeOutBounce(1f - t)
    }

    private fun easeInOut(t: Float): Float {
        if (t < 0.5f) return easeIn(t * 2f) * 0.5f
        return easeOutBounce(t * 2f - 1f) * 0.5f + 0.5f
    }

    override fun valueAt(t: Float): Float {
        return when (type) {
            "EASE_IN" -> easeIn(t)
            "EASE_IN_OUT" -> easeInOut(t)
            else -> easeOutBounce(t)
        }
    }

    /**
     * Uses four parabolas split at 1, 2 and 2.5 over 2.75, each shifted to its own vertex. The
     * last one ends exactly at 1: t = 1 gives 7.5625·(0.125/2.75)² + 0.984375 = 1.
     */
    private fun easeOutBounce(tIn: Float): Float {
        var t = tIn
        val n1 = 7.5625f
        val d1 = 2.75f

        return when {
            t < 1.0 / d1 -> n1 * t * t
            t < 2.0 / d1 -> {
                t -= 1.5f / d1
                n1 * t * t + 0.75f
            }

            t < 2.5 / d1 -> {
                t -= 2.25f / d1
                n1 * t * t + 0.9375f
            }

            else -> {
                t -= 2.625f / d1
                n1 * t * t + 0.984375f
            }
        }
    }
}
