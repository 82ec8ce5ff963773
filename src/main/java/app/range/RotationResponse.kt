/*
 * Rotates a layer in 3D from direction range keyframes. Before each angle is applied, it sets the
 * layer's pivot, rotation axis and depth, and then it animates the 3D rotation property.
 */
package app.range

import app.animation.PropertyKey
import app.expression.ast.ResponseTracker
import app.layer.ChangeTarget
import app.layer.Layer
import app.layout.Point2

class RotationResponse(
    private val targetLayer: Layer,
    updater: ResponseTracker?
) : KeyframeResponse<DirectionRange>(targetLayer, updater) {

    /**
     * Written to the layer's depth on every matched update; stays 300 until setRadius changes it.
     */
    private var radius: Float = 300f
    /**
     * Once setPivot is called, the origin fallback is never used again, because setPivot only
     * accepts a non-null point.
     */
    private var pivot: Point2? = null

    override fun collectProperties(out: MutableSet<ChangeTarget>) {
        out.add(ChangeTarget(targetLayer.qualifiedName, PropertyKey.R3))
    }

    override fun update(position: Float, time: Long): Boolean {
        val keyframe = entries.select(position)
        if (keyframe == null) return false

        pivot?.let { pivot ->
            targetLayer.pivotX = pivot.x
            targetLayer.pivotY = pivot.y
        } ?: run {
            // Without an explicit pivot, the layer's origin is used
            targetLayer.pivotX = targetLayer.originX
            targetLayer.pivotY = targetLayer.originY
        }
        // The pivot, axis and depth are set directly, without easing, and only when a keyframe
        // matched.
        targetLayer.r3Axis = keyframe.direction.toAxis()
        targetLayer.depth = radius
        val angle = keyframe.value(position)
        applyFloat(
            targetLayer.rotation3dProperty,
            angle,
            time
        )
        updater?.advanceToLong(time)
        return true
    }

    fun setRadius(radius: Float) {
        this.radius = radius
    }

    fun setPivot(pivot: Point2) {
        this.pivot = pivot
    }
}
