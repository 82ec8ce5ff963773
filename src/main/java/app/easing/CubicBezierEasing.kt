/*
 * Easing whose curve is one cubic Bezier, built once at construction.
 */
package app.easing

class CubicBezierEasing(x1: Float, y1: Float, x2: Float, y2: Float) : Easing() {
    private val bezier: (Float) -> Float = createBezier(x1, y1, x2, y2)

    override fun valueAt(t: Float): Float = bezier(t)
}
