/*
 * Builds a FloatTimer from start, velocity and bounds, or null.
 */
package app.easing

import app.animation.FloatTimer

interface CurveFactory {
    fun createCurve(start: Float, velocity: Float, min: Float, max: Float): FloatTimer?
}
