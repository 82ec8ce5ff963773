/*
 * Holds four float edge sizes; horizontal and vertical sum opposite sides.
 */
package io.vallavo.engine.blur

data class FloatEdge(var top: Float, var left: Float, var right: Float, var bottom: Float) {
    val horizontal
        get() = left + right

    val vertical
        get() = top + bottom
}
