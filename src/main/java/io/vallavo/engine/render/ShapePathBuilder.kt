/*
 * Adds geometric shape models to an Android Path, choosing the drawing calls by the shape's
 * runtime type. Each helper adds to the path without resetting it, so callers can build several
 * shapes into one path. appendShape reports whether it handled the type; an unknown type is logged
 * and leaves the path untouched.
 */
package io.vallavo.engine.render

import android.graphics.Path
import android.graphics.RectF
import android.util.Log
import app.shape.Ellipse
import app.shape.Line
import app.shape.Path2
import app.shape.Polygon
import app.shape.Polyline
import app.shape.Rect2
import app.shape.Shape
import unnamed.PathShapeConverter

object ShapePathBuilder {

    private const val TAG = "k0"
    /**
     * One scratch rect is shared by every call, so calls must not overlap across threads.
     */
    private val tempRect = RectF()

    private fun appendCircle(ellipse: Ellipse, path: Path) {
        // The bounds come from the centre and the radii: cx 10 and rx 4 give left 6 and right 14.
        tempRect.set(
            ellipse.cx - ellipse.rx,
            ellipse.cy - ellipse.ry,
            ellipse.cx + ellipse.rx,
            ellipse.cy + ellipse.ry
        )
        path.addOval(tempRect, Path.Direction.CW)
    }

    private fun appendLine(line: Line, path: Path) {
        path.moveTo(line.x1, line.y1)
        path.lineTo(line.x2, line.y2)
    }

    private fun appendPolygon(polygon: Polygon, path: Path) {
        // A polygon with fewer than two points adds nothing, and the path stays as it was.
        if (polygon.points.size < 2) return
        var isFirst = true
        for (point in polygon.points) {
            if (isFirst) {
                path.moveTo(point.x, point.y)
                isFirst = false
            } else {
                path.lineTo(point.x, point.y)
            }
        }
        // Closing joins the last point back to the first; appendPolyline leaves that edge open.
        path.close()
    }

    private fun appendPolyline(polyline: Polyline, path: Path) {
        if (polyline.points.size < 2) return
        var isFirst = true
        for (point in polyline.points) {
            if (isFirst) {
                path.moveTo(point.x, point.y)
                isFirst = false
            } else {
                path.lineTo(point.x, point.y)
            }
        }
    }

    private fun appendRoundRect(rect: Rect2, path: Path) {
        tempRect.set(rect.x, rect.y, rect.x + rect.width, rect.y + rect.height)
        // rx and ry are the corner radii; zero gives square corners.
        path.addRoundRect(tempRect, rect.rx, rect.ry, Path.Direction.CW)
    }

    fun appendShape(shape: Shape, path: Path): Boolean {
        // Path2 data is handed to PathShapeConverter. Every matched branch returns true, and only
        // the else branch returns false.
        when (shape) {
            is Rect2 -> appendRoundRect(shape, path)
            is Ellipse -> appendCircle(shape, path)
            is Line -> appendLine(shape, path)
            is Polyline -> appendPolyline(shape, path)
            is Polygon -> appendPolygon(shape, path)
            is Path2 -> PathShapeConverter.convert(shape, path)
            else -> {
                Log.i(TAG, "Unhandled shape type: ${shape.type.name}")
                return false
            }
        }
        return true
    }
}
