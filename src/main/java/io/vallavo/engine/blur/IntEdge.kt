/*
 * Holds four integer edge sizes; horizontal and vertical sum opposite sides.
 */
package io.vallavo.engine.blur

data class IntEdge(var top: Int, var left: Int, var right: Int, var bottom: Int) {
    val horizontal
        get() = left + right

    val vertical
        get() = top + bottom
}
