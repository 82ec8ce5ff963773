/*
 * A mutable float width and height that can be read by dimension, swapped or reduced to an aspect
 * ratio.
 */
package app.layout

import app.model.enums.Dimension

class Size2(var width: Float = 0.0f, var height: Float = 0.0f) {
    fun getDimension(key: Dimension): Float =
        when (key) {
            Dimension.WIDTH -> width
            Dimension.HEIGHT -> height
        }

    /**
     * Float division, so a zero height gives Infinity, or NaN if the width is also zero, rather
     * than an exception.
     */
    fun getAspectRatio(): Float = width / height

    fun setSize(w: Number, h: Number) {
        this.width = w.toFloat()
        this.height = h.toFloat()
    }

    fun swapDimensions() {
        val w = width
        val h = height
        this.width = h
        this.height = w
    }
}
