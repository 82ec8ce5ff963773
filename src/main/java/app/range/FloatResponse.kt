/*
 * Drives a layer's rotation property from rotation range keyframes and reports it under
 * PropertyKey.R.
 */
package app.range

import app.animation.PropertyKey
import app.expression.ast.ResponseTracker
import app.layer.ChangeTarget
import app.layer.Layer

class FloatResponse(
    layer: Layer,
    updater: ResponseTracker?
) : KeyframeResponse<RotationRange>(layer, updater) {

    override fun collectProperties(out: MutableSet<ChangeTarget>) {
        out.add(ChangeTarget(layer!!.qualifiedName, PropertyKey.R))
    }

    override fun update(position: Float, time: Long): Boolean {
        val keyframe = entries.select(position)
        // Returns false without writing when no entry covers the position; otherwise the angle
        // goes through applyFloat, so easing applies.
        if (keyframe == null) return false

        val angle = keyframe.value(position)
        applyFloat(
            layer!!.rotationProperty,
            angle,
            time
        )
        updater?.advanceToLong(time)
        return true
    }
}
