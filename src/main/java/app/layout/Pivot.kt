/*
 * A pivot point stored either as fractions of a layer's size (relative) or as a point that resolve
 * turns into those fractions for a given layer.
 */
package app.layout

import app.layer.Layer

class Pivot(val point: Point2, private val relative: Boolean) {
    fun resolve(layer: Layer): Point2 {
        return when (relative) {
            true -> point
            // Converts to layer-local space and divides by the layer's live size, so local (50,
            // 25) on a 200 × 100 layer gives (0.25, 0.25).
            false -> {
                val localPoint = layer.toLocalPoint(point, false)
                val x = localPoint.x / layer.widthProperty.liveValue
                val y = localPoint.y / layer.heightProperty.liveValue
                Point2(x, y)
            }
        }
    }

    constructor(layer: Layer, touchPoint: Point2) : this(Pivot(touchPoint, false).resolve(layer), relative = true)

    override fun toString(): String {
        if (relative) {
            return "RelativePivot($point)"
        }

        return "AbsolutePivot($point)"
    }
}
