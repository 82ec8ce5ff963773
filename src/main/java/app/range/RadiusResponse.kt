/*
 * Sets corner radii from float keyframes by applying one interpolated radius to every property in
 * the supplied list.
 */
package app.range

import app.animation.FloatProperty
import app.animation.PropertyKey
import app.expression.ast.ResponseTracker
import app.layer.ChangeTarget
import app.layer.Layer

class RadiusResponse(
    layer: Layer,
    private val radiusProps: List<FloatProperty>,
    updater: ResponseTracker?
) : KeyframeResponse<FloatKeyframe>(layer, updater) {


    override fun collectProperties(out: MutableSet<ChangeTarget>) {
        // All four corner keys are reported, whatever properties radiusProps holds.
        out.add(ChangeTarget(layer!!.qualifiedName, PropertyKey.RADIUS_TOP_LEFT))
        out.add(ChangeTarget(layer!!.qualifiedName, PropertyKey.RADIUS_TOP_RIGHT))
        out.add(ChangeTarget(layer!!.qualifiedName, PropertyKey.RADIUS_BOTTOM_LEFT))
        out.add(ChangeTarget(layer!!.qualifiedName, PropertyKey.RADIUS_BOTTOM_RIGHT))
    }

    override fun update(position: Float, time: Long): Boolean {
        val keyframe = entries.select(position)
        if (keyframe == null) return false

        val radius = keyframe.getValue(position)
        // Every listed corner gets the same value; with an empty list nothing is applied, yet
        // update still returns true and advances the tracker.
        for (property in radiusProps) {
            applyFloat(property, radius, time)
        }
        updater?.advanceToLong(time)
        return true
    }

}
