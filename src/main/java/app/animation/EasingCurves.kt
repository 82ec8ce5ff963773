/*
 * Holds one shared cubic Bézier curve, used by PingPongAnimation for both halves.
 */
package app.animation

import app.easing.CubicBezierEasing

object EasingCurves {
    @JvmField
    val CURVE: CubicBezierEasing = CubicBezierEasing(0.4f, 0.0f, 0.2f, 1.0f)
}
