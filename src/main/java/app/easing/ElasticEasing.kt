/*
 * Gives an elastic easing: a sine wave of the given period under an exponential envelope. The
 * envelope grows for EASE_IN, decays for the default ease-out, and is split at t = 0.5 for
 * EASE_IN_OUT. Inputs at or beyond 0 and 1 return exactly 0 and 1.
 */
package app.easing

internal class ElasticEasing(private val type: String) : Easing() {
    private val period: Float = if (type == "EASE_IN_OUT") 0.45f else 0.3f
    /**
     * asin(1) is π/2, so sOffset is period/4. That gives 0.1125 for period 0.45, and 0.075 for
     * period 0.3, the value written inline in the other branches.
     */
    private val sOffset: Float = (period / (2 * Math.PI) * Math.asin(1.0)).toFloat()

    override fun valueAt(t: Float): Float {
        if (t <= 0f) return 0f
        if (t >= 1f) return 1f

        return when {
            type == "EASE_IN" -> {
                (-((Math.pow(2.0, (10 * (t - 1)).toDouble()) * 1.0) *
                        Math.sin((((t - 1) * 1) - 0.075) * 2.0 * Math.PI / period))).toFloat()
            }

            type == "EASE_IN_OUT" -> {
                if (t < 0.5f) {
                    (-0.5 * (Math.pow(2.0, (10 * (t * 2 - 1)).toDouble()) *
                            Math.sin(((t * 2 - 1) - sOffset) * 2 * Math.PI / period))).toFloat()
                } else {
                    (Math.pow(2.0, (-10 * (t * 2 - 1)).toDouble()) *
                            Math.sin(((t * 2 - 1) - sOffset) * 2 * Math.PI / period) * 0.5 + 1.0).toFloat()
                }
            }

            else -> {
                ((Math.pow(2.0, (-10 * t).toDouble()) * 1.0) *
                        Math.sin(((t * 1) - 0.075) * 2.0 * Math.PI / period) + 1.0).toFloat()
            }
        }
    }
}
