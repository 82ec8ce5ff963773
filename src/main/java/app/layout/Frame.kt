/*
 * Models an axis-aligned rectangle as a position plus a size, with edges derived on each read.
 * rotate and union change the rectangle in place by writing into the Point2 and Size2 passed to
 * the constructor, so anything else that holds those objects sees the change. Both methods read
 * every edge before writing, because right and bottom depend on position and would shift if
 * position changed first.
 */
package app.layout

import app.model.enums.Axis
import app.model.enums.Dimension
import io.vallavo.core.utils.GeometryUtils
import kotlin.math.max
import kotlin.math.min

class Frame(val position: Point2, val size: Size2) {

    constructor(x: Float, y: Float, width: Float, height: Float) : this(Point2(x, y), Size2(width, height))

    fun getDimension(propKey: Dimension): Float = size.getDimension(propKey)

    val left: Float
        get() = position.x
    val top: Float
        get() = position.y
    val right: Float
        get() = position.x + size.width
    val bottom: Float
        get() = position.y + size.height

    fun getStart(positionProp: Axis): Float =
        when (positionProp) {
            Axis.X -> left
            Axis.Y -> top
        }

    fun getEnd(positionProp: Axis): Float =
        when (positionProp) {
            Axis.X -> right
            Axis.Y -> bottom
        }

    /**
     * The four corners are rotated about the pivot, and the frame becomes their bounding box. A
     * square turned by a quarter turn about its centre keeps its size, but any other angle
     * enlarges the box. Rotating back therefore does not restore the original frame.
     */
    fun rotate(angle: Float, pivot: Point2) {
        // 네 꼭짓점을 회전시킨 뒤, 이를 모두 감싸는 영역으로 갱신한다.

        val p = Point2()
        var minX = Float.MAX_VALUE
        var maxX = -Float.MAX_VALUE
        var minY = Float.MAX_VALUE
        var maxY = -Float.MAX_VALUE

        // The nested loops visit all four corners: (left, top), (left, bottom), (right, top) and
        // (right, bottom).
        forEachHorizontalEdge { x: Float ->
            forEachVerticalEdge { y: Float ->
                p.setXY(x, y)
                GeometryUtils.rotatePoint(p, angle, pivot, p)
                minX = min(p.x, minX)
                maxX = max(p.x, maxX)
                minY = min(p.y, minY)
                maxY = max(p.y, maxY)
            }
        }

        position.x = minX
        position.y = minY
        size.width = (maxX - minX)
        size.height = (maxY - minY)
    }

    private fun forEachHorizontalEdge(l: (Float) -> Unit) {
        l(left)
        l(right)
    }

    private fun forEachVerticalEdge(l: (Float) -> Unit) {
        l(top)
        l(bottom)
    }

    /**
     * Grows the frame to cover both frames: (0, 0, 2, 2) with (1, 1, 3, 3) becomes position (0, 0)
     * and size 3 × 3.
     */
    fun union(other: Frame) {
        val min = Point2(min(left, other.left), min(top, other.top))
        val max = Point2(max(right, other.right), max(bottom, other.bottom))

        position.x = min.x
        position.y = min.y
        size.width = (max.x - min.x)
        size.height = (max.y - min.y)
    }
}
