/*
 * Applies a time to a layer's border position and then calls notifyChanged, in that order.
 */
package app.interaction.effect

import app.layer.Layer

class TimeSetter(
    private val layer: Layer,
) {

    fun setTime(time: Long) {
        layer.applyBorderPosition(time)
        layer.notifyChanged()
    }
}
