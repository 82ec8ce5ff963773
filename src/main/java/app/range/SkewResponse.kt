/*
 * Writes float keyframe values into one skew property of a container layer, supplied by the
 * caller.
 */
package app.range

import app.animation.FloatProperty
import app.animation.PropertyKey
import app.expression.ast.ResponseTracker
import app.layer.ChangeTarget
import app.layer.ContainerLayer

class SkewResponse(
    layer: ContainerLayer,
    private val outProperty: FloatProperty,
    updater: ResponseTracker?
) : KeyframeResponse<FloatKeyframe>(layer, updater) {

    override fun collectProperties(out: MutableSet<ChangeTarget>) {
        val targetLayer = layer ?: return
        // Both skew keys are reported, even though update writes only outProperty.
        out.add(ChangeTarget(targetLayer.qualifiedName, PropertyKey.SX))
        out.add(ChangeTarget(targetLayer.qualifiedName, PropertyKey.SY))
    }

    override fun update(position: Float, time: Long): Boolean {
        val keyframe = entries.select(position)
        if (keyframe == null) return false

        // The interpolated value reaches outProperty through applyFloat, so this response's easing
        // decides whether the value snaps or animates.
        val scale = keyframe.getValue(position)
        applyFloat(outProperty, scale, time)
        updater?.advanceToLong(time)
        return true
    }
}
