/*
 * Holds a view's on-screen position and size as mutable floats, captured from a live view by
 * Factory.capture.
 */
package io.vallavo.companion.view

import android.view.View

class ViewState(
        var x: Float,
        var y: Float,
        var width: Float,
        var height: Float
) {
    companion object Factory {
        fun capture(view: View): ViewState {
            // getLocationOnScreen fills x and then y into the two-slot array.
            val point = IntArray(2).apply {
                view.getLocationOnScreen(this)
            }
            return ViewState(point[0].toFloat(), point[1].toFloat(), view.width.toFloat(), view.height.toFloat())
        }
    }

    override fun toString(): String {
        return "PAViewState position=($x,$y) size=(${width}x$height)"
    }
}
