/*
 * Holds a raw float with optional lower and upper limits copied from Bounds.
 */
package app.animation

import app.layout.Bounds

class ValueLimits {

    var rawValue: Float = 0.0f
    var minLimit: Float? = null
    var maxLimit: Float? = null

    /**
     * With null input, the existing limits stay unchanged.
     */
    fun copyLimitsFrom(o: Bounds?) {
        if (o != null) {
            minLimit = o.lowerBound
            maxLimit = o.upperBound
        }
    }

}
