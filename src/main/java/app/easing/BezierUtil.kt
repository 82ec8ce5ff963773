/*
 * Builds a cubic Bezier easing with endpoints (0,0) and (1,1) and control points (x1,y1) and
 * (x2,y2). The returned function maps an input x to the curve's y. It first finds the parameter t
 * where x(t) equals the input. The starting guess is interpolated between 11 precomputed x
 * samples, then refined by Newton-Raphson or bisection. Finally it evaluates y at that t.
 */
package app.easing

import kotlin.math.abs

fun createBezier(x1: Float, y1: Float, x2: Float, y2: Float): (Float) -> Float {
    return createInterpolator(x1, y1, x2, y2)
}

fun solveBezierFromSamples(samples: Array<Float>, x1: Float, x2: Float, y: Float): Float {
    return getTForX(samples, x1, x2, y)
}

fun calcBezierValue(t: Float, p1: Float, p2: Float): Float {
    return calcBezier(t, p1, p2)
}

private fun createInterpolator(
    x1: Float,
    y1: Float,
    x2: Float,
    y2: Float
): (Float) -> Float = when {
    x1 !in 0f..1f || x2 !in 0f..1f -> throw RuntimeException("bezier x values must be in [0, 1] range")
    x1 == y1 && x2 == y2 -> fun(t: Float): Float = t
    else -> {
        // samples[i] is x at t = i/10, running from 0 at i = 0 to 1 at i = 10.
        val samples = Array(11) { calcBezier(it * 0.1f, x1, x2) }
        fun(t: Float): Float = if (x1 != y1 || x2 != y2) {
            when (t) {
                0f -> 0f
                1f -> 1f
                else -> calcBezierValue(solveBezierFromSamples(samples, x1, x2, t), y1, y2)
            }
        } else {
            t
        }
    }
}

private fun getTForX(samples: Array<Float>, x1: Float, x2: Float, x: Float): Float {
    var i = 1
    var t = 0.0f
    // With samples 0, 0.1, …, 1 and x = 0.25, the scan stops at i = 3, and --i picks the interval
    // [0.2, 0.3] with guess 0.25. The scan never passes 10, so i + 1 stays in bounds.
    while (i != 10 && samples[i] <= x) {
        t += 0.1f
        i++
    }
    val dist = t + 0.1f * ((x - samples[--i]) / (samples[i + 1] - samples[i]))
    val d = calcDerivative(dist, x1, x2)
    // A steep slope uses Newton's method, a shallow nonzero or negative slope bisects the sample
    // interval, and an exactly flat one keeps the interpolated guess.
    return if (d >= 0.001) {
        newtonRaphson(x, dist, x1, x2)
    } else if (d != 0.0f) {
        binarySubdivide(x, t, t + 0.1f, x1, x2)
    } else {
        dist
    }
}

/**
 * Makes at most 10 halvings, returning early once x at the midpoint is within 1e-7 of the target.
 */
private fun binarySubdivide(x: Float, a: Float, b: Float, x1: Float, x2: Float): Float {
    var start = a
    var end = b
    var currentX: Float
    var currentT: Float
    var i = 0f

    do {
        currentT = start + (end - start) / 2.0f
        currentX = calcBezier(currentT, x1, x2) - x
        if (currentX > 0.0) {
            end = currentT
        } else {
            start = currentT
        }
        if (!(abs(currentX) > 1.0E-7)) {
            return currentT
        }
        i += 1.0f
    } while (i < 10.0f)

    return currentT
}

/**
 * Makes at most four Newton steps on x(g) minus x, returning the current guess when the derivative
 * is exactly 0.
 */
private fun newtonRaphson(x: Float, guess: Float, a: Float, b: Float): Float {
    var g = guess
    var i = 0
    var slope: Float

    do {
        slope = calcBezier(g, a, b) - x
        i++
        val d = calcDerivative(g, a, b)
        if (d == 0.0f) {
            return g
        }
        g -= slope / d
    } while (i < 4)

    return g
}

/**
 * Evaluates one coordinate of the curve in Horner form, A t³ + B t² + C t, with control
 * coordinates a and b.
 */
private fun calcBezier(t: Float, a: Float, b: Float): Float =
    ((cubicA(a, b) * t + cubicB(a, b)) * t + cubicC(a)) * t

private fun cubicA(a: Float, b: Float): Float = (1.0f - b * 3.0f) + a * 3.0f

private fun cubicB(a: Float, b: Float): Float = -a * 6.0f + b * 3.0f

private fun cubicC(a: Float): Float = a * 3.0f

private fun calcDerivative(t: Float, a: Float, b: Float): Float =
    (cubicA(a, b) * 3.0f) * t * t + (cubicB(a, b) * 2.0f) * t + cubicC(a)
