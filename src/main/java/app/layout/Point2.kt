/*
 * A mutable 2D float point that can be copied, read by axis and set from any Number.
 */
package app.layout

import app.model.enums.Axis

class Point2(
    var x: Float = 0.0f,
    var y: Float = 0.0f,
) {
    constructor(src: Point2) : this(src.x, src.y)

    fun copyFrom(other: Point2) {
        x = other.x
        y = other.y
    }

    fun getCoordinate(key: Axis): Float =
        when (key) {
            Axis.X -> x
            Axis.Y -> y
        }

    /**
     * Any Number is narrowed to Float, so a Double or Long may lose precision.
     */
    fun setXY(x: Number, y: Number) {
        this.x = x.toFloat()
        this.y = y.toFloat()
    }

    override fun toString(): String {
        return "($x, $y)"
    }
}
