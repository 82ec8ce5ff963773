/*
 * Converts a Path2 of SVG-style path commands into an android.graphics.Path. convert walks the
 * segments in order and turns relative commands into absolute ones against the current point held
 * in a PathState. Small helpers append to the path and keep that state current. PathState also
 * records the subpath start and the last cubic and quadratic control points, which the smooth
 * commands reflect. Arcs are turned from endpoint form into a centre, start angle and sweep for
 * Path.arcTo. They reuse one Matrix and one RectF held by the object, so conversions running on
 * several threads at once share those values.
 */
package unnamed

import android.graphics.Matrix
import android.graphics.Path
import android.graphics.RectF
import app.model.enums.PathCommand
import app.shape.Path2
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

object PathShapeConverter {
	/**
	 * Single-precision pi, so the degree-to-radian conversion for arc rotation stays in Float.
	 */
	private const val PI = kotlin.math.PI.toFloat()

	/**
	 * Scratch objects shared by every arcTo2 call; their contents only matter within one call.
	 */
	private val tempMatrix = Matrix()
	private val tempRect = RectF()

	/**
	 * Returns, in degrees, the difference of the atan2 values built from each vector's components
	 * in the order given. arcTo2 uses it for the start angle, measured against (1, 0), and for the
	 * sweep from the start vector to the end vector.
	 */
	private fun angleBetween(
		cx: Float,
		cy: Float,
		ux: Float,
		uy: Float,
	): Float {
		fun atan2(
			y: Float,
			x: Float,
		): Double {
			return kotlin.math.atan2(y.toDouble(), x.toDouble())
		}

		// The result is in degrees. Kotlin's % keeps the dividend's sign, so it stays within
		// (-360, 360).
		val deg = Math.toDegrees(atan2(cx, cy) - atan2(ux, uy))
		return deg.toFloat() % 360.0f
	}

	/**
	 * Mutable cursor for one conversion. A null coordinate means that point or control has not
	 * been set yet, and callers read these values with elvis fallbacks.
	 */
	private class PathState(private val path: Path) {
		private var subpathStartX: Float? = null
		private var subpathStartY: Float? = null
		private var lastX: Float? = null
		private var lastY: Float? = null
		/**
		 * Second control point of the last cubic segment, which the smooth cubic commands reflect.
		 */
		private var cubicControlX: Float? = null
		private var cubicControlY: Float? = null

		// Control point of the last quadratic segment, reflected by the
		// smooth quadratic commands.
		private var quadControlX: Float? = null
		private var quadControlY: Float? = null

		fun getLastX(): Float? = lastX

		fun getLastY(): Float? = lastY

		fun updateLastPoint(
			x: Float,
			y: Float,
		) {
			// The first point after a close, or the first point of all, becomes the start that
			// closeSubpath returns to.
			if (subpathStartX == null) {
				subpathStartX = x
				subpathStartY = y
			}
			lastX = x
			lastY = y
		}

		/**
		 * After a close the current point goes back to the subpath start, and the next point
		 * begins a new subpath.
		 */
		fun closeSubpath() {
			// Example: after M 10 10, L 50 10, Z the current point is (10, 10) again, and the next
			// point starts a new subpath.
			lastX = subpathStartX
			lastY = subpathStartY
			// The start is cleared here. A second close with no point between the two therefore
			// leaves the current point null, and the following relative commands count from the
			// origin or are skipped.
			subpathStartX = null
			subpathStartY = null
		}

		fun getCubicControlX(): Float? = cubicControlX

		fun getCubicControlY(): Float? = cubicControlY

		fun getQuadControlX(): Float? = quadControlX

		fun getQuadControlY(): Float? = quadControlY

		fun setCubicControl(
			x: Float,
			y: Float,
		) {
			this.cubicControlX = x
			this.cubicControlY = y
		}

		fun setQuadControl(
			x: Float,
			y: Float,
		) {
			this.quadControlX = x
			this.quadControlY = y
		}

		fun clearCubicControl() {
			this.cubicControlX = null
			this.cubicControlY = null
		}

		fun clearQuadControl() {
			this.quadControlX = null
			this.quadControlY = null
		}

		fun getPath(): Path = path
	}

	/**
	 * Makes the move's point both the current point and the subpath start. Both controls are
	 * cleared, so a smooth curve right after it uses the current point as its first control.
	 */
	private fun moveTo2(
		x: Float,
		y: Float,
		state: PathState,
	) {
		state.getPath().moveTo(x, y)
		// A move always begins a new subpath, so its point becomes the new subpath start.
		state.closeSubpath()
		state.updateLastPoint(x, y)
		state.clearCubicControl()
		state.clearQuadControl()
	}

	/**
	 * A straight segment clears both controls, so a smooth curve after a line reflects nothing and
	 * starts its control at the current point.
	 */
	private fun lineTo2(
		x: Float,
		y: Float,
		state: PathState,
	) {
		state.getPath().lineTo(x, y)
		state.updateLastPoint(x, y)
		state.clearCubicControl()
		state.clearQuadControl()
	}

	/**
	 * Stores cx, cy for a following smooth quadratic. The cubic control is cleared, so a smooth
	 * cubic placed after this does not reflect an older point.
	 */
	private fun quadTo2(
		cx: Float,
		cy: Float,
		x: Float,
		y: Float,
		state: PathState,
	) {
		state.getPath().quadTo(cx, cy, x, y)
		state.updateLastPoint(x, y)
		state.clearCubicControl()
		state.setQuadControl(cx, cy)
	}

	private fun smoothQuadTo(
		x: Float,
		y: Float,
		state: PathState,
	) {
		// Without a current point the segment is skipped and nothing is appended.
		val last = state.getLastX() ?: return
		val lasty = state.getLastY() ?: return
		// The reflection falls back to the current point when the previous segment was not
		// quadratic. Example: current (10,10), old control (6,4) gives new control (14,16).
		val prevCx = state.getQuadControlX() ?: last
		val prevCy = state.getQuadControlY() ?: lasty
		val newCx = 2f * last - prevCx
		val newCy = 2f * lasty - prevCy
		// Going through quadTo2 stores the reflected control, so a chain of smooth quadratics
		// always reflects the newest control.
		quadTo2(newCx, newCy, x, y, state)
	}

	/**
	 * Only the second control point is kept, because smooth cubics reflect that point through the
	 * end point.
	 */
	private fun cubicTo2(
		x1: Float,
		y1: Float,
		x2: Float,
		y2: Float,
		x: Float,
		y: Float,
		state: PathState,
	) {
		state.getPath().cubicTo(x1, y1, x2, y2, x, y)
		state.updateLastPoint(x, y)
		state.setCubicControl(x2, y2)
		state.clearQuadControl()
	}

	private fun smoothCubicTo(
		x2: Float,
		y2: Float,
		x: Float,
		y: Float,
		state: PathState,
	) {
		val last = state.getLastX() ?: return
		val lasty = state.getLastY() ?: return
		// Only a preceding cubic leaves a control set; any other segment clears it, so the
		// reflected control becomes the current point.
		val prevCx = state.getCubicControlX() ?: last
		val prevCy = state.getCubicControlY() ?: lasty
		// Example: current (20, 0) after a cubic whose second control was (15, -5) gives a first
		// control of (25, 5).
		val newCx = 2f * last - prevCx
		val newCy = 2f * lasty - prevCy
		cubicTo2(newCx, newCy, x2, y2, x, y, state)
	}

	/**
	 * Converts an SVG endpoint arc to centre form and appends it with Path.arcTo. The large-arc
	 * and sweep flags arrive as floats and are compared with zero and with each other. rx and ry
	 * are non-negative because convert passes absolute values.
	 */
	private fun arcTo2(
		rx: Float,
		ry: Float,
		xAxisRotation: Float,
		largeArc: Float,
		sweep: Float,
		endX: Float,
		endY: Float,
		state: PathState,
	) {
		// With no current point the arc is skipped.
		val startX = state.getLastX() ?: return
		val startY = state.getLastY() ?: return

		// Identical endpoints draw nothing and leave the current point unchanged.
		if (endX == startX && endY == startY) {
			return
		}
		// A zero radius gives a straight line to the end point.
		if (rx == 0f || ry == 0f) {
			state.getPath().lineTo(endX, endY)
			return
		}

		// The rotation arrives in degrees. phi is the same angle in radians for sin and cos.
		val phi = PI * xAxisRotation / 180.0f
		val sinF = sin(phi)
		val cosF = cos(phi)
		// Half the chord, rotated into the ellipse's own axes, is the basis for finding the
		// centre.
		val x0 = (startX - endX) / 2.0f
		val y0 = (startY - endY) / 2.0f
		var rx1 = rx
		var ry1 = ry
		// (x1, y1) is the half-chord in the ellipse's frame. Example: with no rotation, start (0,
		// 0) and end (10, 0), it is (-5, 0).
		val x1 = x0 * cosF + y0 * sinF
		val y1 = -x0 * sinF + y0 * cosF
		val a = x1 * x1
		val b = y1 * y1
		var rxrx = rx1 * rx1
		var ryry = ry1 * ry1
		// check is a + b scaled by the squared radii. A value above 1 means the end point cannot
		// be reached with these radii.
		val check = a / rxrx + b / ryry
		// The radii are too small to reach the end point. They are scaled up until they just do.
		// The 0.1% margin keeps num from going negative through rounding, which would make sqrt
		// NaN. Example: check 4 gives scaled 4.004, so both radii grow by about 2.001.
		val scaled = check * 1.001f
		if (scaled > 1.0f) {
			rx1 *= sqrt(scaled)
			ry1 *= sqrt(scaled)
			rxrx = rx1 * rx1
			ryry = ry1 * ry1
		}
		val aa = rxrx * b
		val bb = ryry * a
		// num / denom is the squared scale of the centre's offset from the chord midpoint.
		// Example: start (0, 0), end (10, 0), radii 5 and no rotation give x1 = -5 and y1 = 0. The
		// radii are nudged to about 5.0025, and s is about ±0.0316, so the centre lands near (5,
		// ±0.16).
		val num = rxrx * ryry - aa - bb
		val denom = aa + bb
		// Of the two possible centres, this picks the one that gives the requested large-arc and
		// sweep combination.
		val sign = if (largeArc == sweep) -1.0f else 1.0f
		val s = sign * sqrt(num / denom)
		// (cxp, cyp) is the centre in the rotated frame. The next two lines rotate it back and add
		// the chord midpoint.
		val cxp = s * rx1 * y1 / ry1
		val cyp = -s * ry1 * x1 / rx1
		val cx = cosF * cxp - sinF * cyp + (startX + endX) / 2.0f
		val cy = sinF * cxp + cosF * cyp + (startY + endY) / 2.0f
		// u and v run from the centre to the start and to the end, divided by the radii, in the
		// rotated frame.
		val ux = (x1 - cxp) / rx1
		val uy = (y1 - cyp) / ry1
		val vx = (-x1 - cxp) / rx1
		val vy = (-y1 - cyp) / ry1
		val startAngle = angleBetween(1.0f, 0.0f, ux, uy)
		var sweepAngle = angleBetween(ux, uy, vx, vy)
		// This forces the sweep direction to match the sweep flag: negative when the flag is 0,
		// positive otherwise.
		if (sweep == 0.0f && sweepAngle > 0.0f) {
			// Example: a computed sweep of 90 with sweep flag 0 becomes -270, which goes the long
			// way round in the other direction.
			sweepAngle -= 360.0f
		} else if (sweep != 0.0f && sweepAngle < 0.0f) {
			sweepAngle += 360.0f
		}
		// Only exact multiples of 360 take this branch, where the oval is the axis-aligned rect
		// around the centre.
		if (xAxisRotation % 360.0f == 0.0f) {
			tempRect.set(cx - rx1, cy - ry1, cx + rx1, cy + ry1)
			state.getPath().arcTo(tempRect, startAngle, sweepAngle)
		} else {
			// For a rotated ellipse, the whole path is moved so the centre sits at the origin with
			// the rotation undone. The axis-aligned arc is appended there, and the path is then
			// mapped back with the inverse.
			tempRect.set(-rx1, -ry1, rx1, ry1)
			tempMatrix.reset()
			tempMatrix.postTranslate(-cx, -cy)
			tempMatrix.postRotate(-xAxisRotation)
			// The whole path is transformed, so earlier segments and the current point move into
			// the same frame as the arc. The inverse below puts them back where they began and
			// carries the arc into place.
			state.getPath().transform(tempMatrix)
			state.getPath().arcTo(tempRect, startAngle, sweepAngle)
			tempMatrix.invert(tempMatrix)
			state.getPath().transform(tempMatrix)
		}
		// The end point becomes current. Both controls are cleared, so smooth commands after an
		// arc reflect nothing.
		state.updateLastPoint(endX, endY)
		state.clearCubicControl()
		state.clearQuadControl()
	}

	/**
	 * Appends to the given path without resetting it, so anything already in the path stays ahead
	 * of the converted segments. Null segments are skipped. Each command checks its argument count
	 * before it reads data in order.
	 */
	fun convert(
		shape: Path2,
		path: Path,
	) {
		val state = PathState(path)
		// Inside this lambda, return@forEach skips only the current segment, while a bare return
		// leaves convert and drops all later segments.
		shape.segmentData.filterNotNull().forEach { segment ->
			val data = segment.data
			when (segment.type) {
				PathCommand.MOVETO -> {
					if (data.size < 2) {
						return@forEach
					}
					moveTo2(data[0], data[1], state)
				}

				PathCommand.RMOVETO -> {
					if (data.size < 2) {
						return@forEach
					}
					// With no current point yet, relative moves and lines count from the origin.
					// The other relative commands skip the segment instead.
					val last = state.getLastX() ?: 0f
					val lasty = state.getLastY() ?: 0f
					moveTo2(last + data[0], lasty + data[1], state)
				}

				PathCommand.LINETO -> {
					if (data.size < 2) {
						return@forEach
					}
					lineTo2(data[0], data[1], state)
				}

				PathCommand.RLINETO -> {
					if (data.size < 2) {
						return@forEach
					}
					val last = state.getLastX() ?: 0f
					val lasty = state.getLastY() ?: 0f
					lineTo2(last + data[0], lasty + data[1], state)
				}

				PathCommand.HLINETO -> {
					if (data.size < 1) {
						return@forEach
					}
					// A bare return here ends the whole conversion, not just this segment. The
					// later segments are then never added.
					val lasty = state.getLastY() ?: return
					lineTo2(data[0], lasty, state)
				}

				PathCommand.RHLINETO -> {
					if (data.size < 1) {
						return@forEach
					}
					// A relative horizontal line reads both coordinates of the current point, so
					// without a current point the segment is skipped.
					val last = state.getLastX() ?: return@forEach
					val lasty = state.getLastY() ?: return@forEach
					lineTo2(last + data[0], lasty, state)
				}

				PathCommand.VLINETO -> {
					if (data.size < 1) {
						return@forEach
					}
					// As in the horizontal case, a missing current point ends the whole
					// conversion. Example: from (30, 40), V 90 draws to (30, 90).
					val last = state.getLastX() ?: return
					lineTo2(last, data[0], state)
				}

				PathCommand.RVLINETO -> {
					if (data.size < 1) {
						return@forEach
					}
					val last = state.getLastX() ?: return@forEach
					val lasty = state.getLastY() ?: return@forEach
					// Example: from (30, 40), v 10 draws to (30, 50).
					lineTo2(last, (lasty + data[0]), state)
				}

				PathCommand.CURVETO -> {
					if (data.size < 6) {
						return@forEach
					}
					cubicTo2(data[0], data[1], data[2], data[3], data[4], data[5], state)
				}

				PathCommand.RCURVETO -> {
					if (data.size < 6) {
						return@forEach
					}
					val last = state.getLastX() ?: return@forEach
					val lasty = state.getLastY() ?: return@forEach
					// All three points are offset from the same starting current point, not from
					// each other.
					cubicTo2(
						last + data[0],
						lasty + data[1],
						last + data[2],
						lasty + data[3],
						last + data[4],
						lasty + data[5],
						state,
					)
				}

				PathCommand.SMOOTHCURVE -> {
					if (data.size < 4) {
						// A bare return here ends the conversion. A too-short segment drops every
						// segment after it.
						return
					}
					smoothCubicTo(data[0], data[1], data[2], data[3], state)
				}

				PathCommand.RSMOOTHCURVE -> {
					if (data.size < 4) {
						// As with the absolute form, a short relative smooth curve ends the
						// conversion, while a missing current point only skips it.
						return
					}
					val last = state.getLastX() ?: return@forEach
					val lasty = state.getLastY() ?: return@forEach
					smoothCubicTo(last + data[0], lasty + data[1], last + data[2], lasty + data[3], state)
				}

				PathCommand.QUADRATICCURVE -> {
					if (data.size < 4) {
						return
					}
					quadTo2(data[0], data[1], data[2], data[3], state)
				}

				PathCommand.RQUADRATICCURVE -> {
					if (data.size < 4) {
						return
					}
					val last = state.getLastX() ?: return@forEach
					val lasty = state.getLastY() ?: return@forEach
					// Example: from (10, 10), q 5 0 10 10 gives control (15, 10) and end (20, 20).
					quadTo2(last + data[0], lasty + data[1], last + data[2], lasty + data[3], state)
				}

				PathCommand.TQUADRATICCURVE -> {
					if (data.size < 2) {
						return
					}
					// Only the end point is given. The control comes from reflecting the last
					// quadratic control.
					smoothQuadTo(data[0], data[1], state)
				}

				PathCommand.RTQUADRATICCURVE -> {
					if (data.size < 2) {
						return
					}
					val last = state.getLastX() ?: return@forEach
					val lasty = state.getLastY() ?: return@forEach
					smoothQuadTo(last + data[0], lasty + data[1], state)
				}

				PathCommand.ARCCURVE -> {
					if (data.size < 7) {
						return
					}
					// The radii are made non-negative here. Rotation and flags are passed as the
					// raw floats.
					arcTo2(
						abs(data[0]),
						abs(data[1]),
						data[2],
						data[3],
						data[4],
						data[5],
						data[6],
						state,
					)
				}

				PathCommand.RARCCURVE -> {
					if (data.size < 7) {
						return@forEach
					}
					val last = state.getLastX() ?: return@forEach
					val lasty = state.getLastY() ?: return@forEach
					// Only the end point is relative. Example: from (10, 10), an end offset of (5,
					// 0) ends at (15, 10).
					arcTo2(
						abs(data[0]),
						abs(data[1]),
						data[2],
						data[3],
						data[4],
						(last + data[5]),
						(lasty + data[6]),
						state,
					)
				}

				PathCommand.ZCLOSE -> {
					// Close draws back to the subpath start, and closeSubpath makes that start the
					// current point. The control points are left as they were.
					path.close()
					state.closeSubpath()
				}

				else -> {}
			}
		}
	}
}
