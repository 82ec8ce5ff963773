package app.layer

import app.action.parser.JsonValues
import app.layout.Frame
import app.layout.Pivot
import app.layout.Point2
import app.layout.Size2
import app.settings.JsonMap
import io.vallavo.core.utils.GeometryUtils
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

object LayerGeometry {

    /**
     * Computes the axis-aligned bounding frame of a layer, taking its rotation into account.
     *
     * @param layer The layer to measure.
     * @return The bounding frame of the layer.
     */
    fun computeBounds(layer: Layer): Frame {
        // If no rotation, return the simple frame
        if (layer.rotationProperty.liveValue == 0f) {
            // Unrotated layers use their origin and size directly.
            return Frame(layer.originPoint, layer.size)
        }

        // Calculate rotated bounds
        val rotation = layer.rotationProperty.liveValue
        // Corners rotate about the layer position.
        val pivotPoint = layer.position

        val corners = Point2()
        // The two x edges and two y edges give the four corners.
        val ltRb = floatArrayOf(layer.pixelLeft(1f).toFloat(), layer.pixelRight(1f).toFloat())
        val ltBt = floatArrayOf(layer.topPixel(1f).toFloat(), layer.pixelBottom(1f).toFloat())

        // Seeds are extremes so the first corner sets every bound. -MAX_VALUE is used because
        // Float.MIN_VALUE is positive.
        var minX = Float.Companion.MAX_VALUE
        var minY = Float.Companion.MAX_VALUE
        var maxX = -Float.Companion.MAX_VALUE
        var maxY = -Float.Companion.MAX_VALUE

        for (x in ltRb) {
            for (y in ltBt) {
                GeometryUtils.rotatePoint(Point2(x, y), rotation, pivotPoint, corners)

                minX = min(minX, corners.x)
                maxX = max(maxX, corners.x)
                minY = min(minY, corners.y)
                maxY = max(maxY, corners.y)
            }
        }

        // Example: a 100×50 layer turned 90° about its centre yields a 50×100 frame.
        return Frame(Point2(minX, minY), Size2(maxX - minX, maxY - minY))
    }

    /**
     * Rotates a point around a pivot relative to the layer's current [originX]/[originY].
     *
     * @param rPivot The pivot to rotate around.
     * @param dx The x factor.
     * @param dy The y factor.
     * @param out The output point to receive the rotated coordinates.
     */
    fun rotateAroundPivot(layer: Layer, rPivot: Point2, dx: Float, dy: Float, out: Point2) {
        val rotation = layer.rotationProperty.liveValue
        val rad = GeometryUtils.toRadians(rotation).toDouble()
        // Offsets from the origin are scaled by dx and dy before rotating by the layer's rotation.
        out.x = ((-(rPivot.x - layer.originX)).toDouble() * dx * cos(rad).toFloat() +
            (rPivot.y - layer.originY).toDouble() * dy * sin(rad).toFloat()).toFloat()
        out.y = ((-(rPivot.x - layer.originX)).toDouble() * dx * sin(rad).toFloat() -
            (rPivot.y - layer.originY).toDouble() * dy * cos(rad).toFloat()).toFloat()
    }

    /**
     * Parses a [Pivot] from a JSON map.
     *
     * @param json The JSON map containing pivot fields.
     * @return A [Pivot] for CUSTOM pivot type, or `null` otherwise.
     */
    fun parsePivot(json: JsonMap): Pivot? {
        // Only CUSTOM yields a pivot. A missing type defaults to ANCHOR, which returns null.
        val type = JsonValues.getString(json, "pivotType", "ANCHOR")
        if (type == "CUSTOM") {
            // Percentages become fractions. A missing value gives 50, so 0.5 is the centre.
            val x = JsonValues.getFloat(json, "pivotX", 50f)!! / 100f
            val y = JsonValues.getFloat(json, "pivotY", 50f)!! / 100f
            return Pivot(Point2(x, y), true)
        }
        return null
    }
}
