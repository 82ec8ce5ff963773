/*
 * Reports whether a group of numbers has changed since the previous call by comparing a
 * position-weighted sum of them with the sum stored from that call. At most ten values can be
 * passed, one per weight.
 */
package io.vallavo.core.utils

class ChangeDetector {
    private var lastSum: Double? = null

    fun update(vararg values: Number): Boolean {
        val sum = weightedSum(*values)
        // The first call always returns true because lastSum starts null; for example update(1, 2)
        // stores 1*7 + 2*11 = 29.
        return if (sum != lastSum) {
            lastSum = sum
            true
        } else {
            false
        }
    }

    /**
     * Sums [numbers], each multiplied by the weight at its position in [WEIGHTS].
     */
    private fun weightedSum(vararg numbers: Number): Double {
        var sum = 0.0
        for (i in numbers.indices) {
            sum += numbers[i].toDouble() * WEIGHTS[i]
        }
        return sum
    }

    companion object {
        private val WEIGHTS = arrayOf(7.0, 11.0, 13.0, 17.0, 19.0, 23.0, 29.0, 31.0, 37.0, 41.0)
    }
}
