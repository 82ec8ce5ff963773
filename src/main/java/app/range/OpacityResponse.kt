/*
 * Drives a layer's opacity from float keyframes and reports the change under PropertyKey.O.
 */
package app.range

import app.animation.PropertyKey
import app.expression.ast.ResponseTracker
import app.layer.ChangeTarget
import app.layer.Layer

class OpacityResponse(
    private val targetLayer: Layer,
    updater: ResponseTracker?
) : KeyframeResponse<FloatKeyframe>(targetLayer, updater) {

    override fun collectProperties(out: MutableSet<ChangeTarget>) {
        out.add(ChangeTarget(layer!!.qualifiedName, PropertyKey.O))
    }

    override fun update(position: Float, time: Long): Boolean {
        val keyframe = entries.select(position)
        if (keyframe == null) return false

        val opacity = keyframe.getValue(position)
        // The target layer is held as a non-null field, so this path needs no check on the
        // inherited nullable layer.
        applyFloat(targetLayer.opacityProperty, opacity, time)
        updater?.advanceToLong(time)
        return true
    }
}
