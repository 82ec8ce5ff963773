/*
 * Angle and point math in degrees: it converts units, measures and normalizes angles, rotates
 * points, and applies skew and perspective mappings about a pivot at a given distance. The point
 * operations compute every result from the inputs before writing to out, so out may be the same
 * instance as the source point, which LayerTransformer relies on.
 */
package io.vallavo.core.utils

import app.model.enums.RotationSense
import app.layout.Point2
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

object GeometryUtils {
  fun toRadians(degrees: Float): Float {
    return (degrees / 180.toDouble() * PI).toFloat()
  }

  /**
   * Returns the signed change from from to to, in degrees. BOTH takes the shorter way with one 360
   * shift, CW forces a non-negative result and CCW a non-positive one. For example, 350 to 10
   * gives 20 with BOTH, 20 with CW and -340 with CCW.
   */
  fun angleDelta(from: Float, to: Float, direction: RotationSense = RotationSense.BOTH): Float {
    var delta = to - from
    if (direction == RotationSense.BOTH) {
      if (delta > 180f) {
        delta -= 360f
      } else if (delta < -180f) {
        delta += 360f
      }
    } else if (direction == RotationSense.CW) {
      if (delta < 0f) {
        delta += 360f
      }
    } else if (direction == RotationSense.CCW) {
      if (delta > 0f) {
        delta -= 360f
      }
    }
    return delta
  }

  /**
   * Gives an angle in degrees, from -180 to 180, of the vector from the second point to the first,
   * because the differences are taken first minus second.
   */
  private fun angleBetween(x1: Float, y1: Float, x2: Float, y2: Float): Float {
    return toDegrees(atan2((y1 - y2).toDouble(), (x1 - x2).toDouble()).toFloat())
  }

  fun angleBetweenPoints(from: Point2, to: Point2): Float {
    return angleBetween(from.x, from.y, to.x, to.y)
  }

  /**
   * Angles within one degree of 90 or 270 after normalizing count as vertical; for example, -89.5
   * normalizes to 270.5 and returns false.
   */
  fun isNotVertical(degreesAngle: Float): Boolean {
    val hDegreesAngle = normalizeDegrees(degreesAngle)
    return (abs(hDegreesAngle - 90) > 1.0f) && (abs(hDegreesAngle - 270) > 1.0f)
  }

  fun toDegrees(radians: Float): Float {
    return ((radians * 180).toDouble() / PI).toFloat()
  }

  /**
   * Divides the y offset by cos minus sin*py/distance, then shifts x in proportion to the x offset
   * and the new y. The zero-multiplied terms add nothing, and with startAngle 0 the point is
   * unchanged.
   */
  fun unskewPoint(point: Point2, startAngle: Float, pivot: Point2, distance: Float, out: Point2) {
    val angle = toRadians(startAngle).toDouble()
    val px = point.x - pivot.x
    val py = point.y - pivot.y
    val cosValue = cos(angle).toFloat()
    val sinValue = sin(angle).toFloat()

    val divisor = cosValue + (sinValue * 0) / distance - (sinValue * py) / distance

    val nx = px + (px - 0) * sinValue * (py / divisor) / distance
    val ny = py / divisor

    out.x = nx + pivot.x
    out.y = ny + pivot.y
  }

  /**
   * Divides the x offset by cos plus sin*px/distance and then adjusts y from that result. With
   * startAngle 0 the divisor is 1 and the point is unchanged.
   */
  fun skewPoint(point: Point2, startAngle: Float, pivot: Point2, distance: Float, out: Point2) {
    val angle = toRadians(startAngle).toDouble()
    val px = point.x - pivot.x
    val py = point.y - pivot.y
    val cosValue = cos(angle).toFloat()
    val sinValue = sin(angle).toFloat()

    val divisor = cosValue - (0 * sinValue) / distance + (sinValue * px) / distance

    val nx = px / divisor
    val ny = py - (sinValue * py * (px / divisor)) / distance + (0 * sinValue * (px / divisor)) / distance

    out.x = nx + pivot.x
    out.y = ny + pivot.y
  }

  /**
   * Rotates by orientation degrees about pivot; for example, 90 maps the offset (1, 0) to (0, 1).
   */
  fun rotatePoint(point: Point2, orientation: Float, pivot: Point2, out: Point2) {
    val angle = toRadians(orientation).toDouble()
    val cosValue = cos(angle).toFloat()
    val sinValue = sin(angle).toFloat()

    val px = point.x - pivot.x
    val py = point.y - pivot.y

    val nx = pivot.x + px * cosValue - py * sinValue
    val ny = pivot.y + px * sinValue + py * cosValue

    out.x = nx
    out.y = ny
  }

  /**
   * Negates startAngle, then scales the offset by distance over distance + sin*dy, and also
   * multiplies y by cos. Angle 0 leaves the point unchanged.
   */
  fun inversePerspectivePoint(
    src: Point2,
    startAngle: Float,
    pivot: Point2,
    distance: Float,
    out: Point2
  ) {
    val invertedAngle = -startAngle
    val orientation = toRadians(invertedAngle).toDouble()
    val sinValue = sin(orientation).toFloat()
    val cosValue = cos(orientation).toFloat()

    val dx = src.x - pivot.x
    val dy = src.y - pivot.y

    val denominator = distance + sinValue * dy

    out.x = pivot.x + (dx * distance) / denominator
    out.y = pivot.y + (cosValue * dy * distance) / denominator
  }

  /**
   * The depth term uses dx and cos scales x. For example, distance 100, angle 90 and dx 100 give
   * denominator 200, so x lands on the pivot and y halves.
   */
  fun perspectivePoint(src: Point2, startAngle: Float, pivot: Point2, distance: Float, out: Point2) {
    val angle = toRadians(startAngle).toDouble()
    val sinValue = sin(angle).toFloat()
    val cosValue = cos(angle).toFloat()

    val dx = src.x - pivot.x
    val dy = src.y - pivot.y

    val denominator = distance + sinValue * dx

    out.x = pivot.x + (cosValue * dx * distance) / denominator
    out.y = pivot.y + (dy * distance) / denominator
  }

  /**
   * The % operator keeps the dividend's sign, so -30 becomes 330 and 725 becomes 5, and the result
   * falls in 0 to 360.
   */
  fun normalizeDegrees(degrees: Float): Float {
    val normalizedDegrees = degrees % 360f
    return if (normalizedDegrees < 0) normalizedDegrees + 360f else normalizedDegrees
  }
}
