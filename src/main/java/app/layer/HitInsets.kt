/*
 * Mutable insets that widen a layer's hit box; all start at zero, so contains then matches the
 * plain box.
 */
package app.layer

import app.layout.Point2

/** How far a layer's touch area reaches beyond each of its edges. */
class HitInsets {
    var top = 0f
        private set
    var bottom = 0f
        private set
    var left = 0f
        private set
    var right = 0f
        private set

    /**
     * Negative values shrink the box. Example: left 10, right 0 and width 100 accept x from -10 to
     * 100, edges included.
     */
    fun set(top: Float, bottom: Float, left: Float, right: Float) {
        this.top = top
        this.bottom = bottom
        this.left = left
        this.right = right
    }

    /** Whether [p], in layer coordinates, lies in a [width] x [height] box grown by the insets. */
    fun contains(p: Point2, width: Float, height: Float): Boolean =
        p.x >= -left && p.x <= width + right && p.y >= -top && p.y <= height + bottom
}
