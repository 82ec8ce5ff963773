/*
 * Moves a layer along x and y from point range keyframes and reports both coordinate keys.
 */
package app.range

import app.animation.PropertyKey
import app.expression.ast.ResponseTracker
import app.layer.ChangeTarget
import app.layer.Layer

class PositionResponse(
    layer: Layer,
    updater: ResponseTracker?
) : KeyframeResponse<PointRange>(layer, updater) {

    override fun collectProperties(out: MutableSet<ChangeTarget>) {
        // With no layer, nothing is reported.
        val layer = layer ?: return
        out.add(ChangeTarget(layer.qualifiedName, PropertyKey.X))
        out.add(ChangeTarget(layer.qualifiedName, PropertyKey.Y))
    }

    override fun update(position: Float, time: Long): Boolean {
        val keyframe = entries.select(position)
        if (keyframe == null) return false

        val point = keyframe.value(position)

        // Each coordinate is optional: a null component leaves that axis as it is, so a point with
        // only x moves the layer horizontally only.
        point.first?.let { x -> applyFloat(layer!!.xProperty, x, time) }
        point.second?.let { y -> applyFloat(layer!!.yProperty, y, time) }
        updater?.advanceToLong(time)
        return true
    }

}
