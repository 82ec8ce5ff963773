/*
 * Rotates a layer with a two-finger gesture by attaching an angle change to its rotation property.
 * When `enabled` is true, `onDragStart` moves the layer's origin to the gesture's pivot and saves
 * the old origin, and `onDragEnd` moves it back. The rotation at drag start is kept in `angle`,
 * and every `onDrag` computes the change relative to it.
 */
package app.interaction.behavior

import app.animation.PropertyKey
import app.animation.ValueLimits
import app.expression.ast.ResponseTracker
import app.input.touch.ValueTracker
import app.layer.ChangeTarget
import app.layer.Layer
import app.layout.Pivot
import app.layout.Point2
import io.vallavo.core.utils.GeometryUtils

class RotateBehavior(
    layer: Layer,
    updater: ResponseTracker?
) : LayerResponse(layer, updater) {
    private val angleMotion = ValueLimits()
    /**
     * Origin saved at drag start; it is only used for restoring when `pendingLayout` is set.
     */
    private val origin = Point2()
    private var angle = 0f
    private var pendingLayout = false

    private var enabled = true

    override fun collectProperties(out: MutableSet<ChangeTarget>) {
        out.add(ChangeTarget(layer!!.qualifiedName, PropertyKey.R))
    }

    /**
     * Adds the gesture's angle change to the starting angle and normalizes the result.
     * `angleDelta` then turns it back into a change from `angle`, which becomes the new offset.
     */
    override fun onDrag(event: ValueTracker) {
        val angleChange = event.getValue("angleChange")!!
        val originAngle = GeometryUtils.normalizeDegrees(angle + angleChange)
        angleMotion.rawValue = GeometryUtils.angleDelta(angle, originAngle)
    }

    override fun onDragEnd(event: ValueTracker) {
        val currentLayer = layer ?: return
        currentLayer.rotationProperty.removeChange(angleMotion)
        // Restores the origin only if `onDragStart` moved it, then clears the flag so a later drag
        // with `enabled` false does not restore a stale origin.
        if (pendingLayout) {
            currentLayer.moveOriginTo(origin)
            pendingLayout = false
        }
        updater?.extendCurrent(event.intTimestamp)
    }

    override fun onDragStart(event: ValueTracker) {
        val currentLayer = layer ?: return
        angleMotion.rawValue = 0f
        currentLayer.rotationProperty.applyChange(angleMotion, event.timestamp)

        // The origin is read before `moveOriginTo`, because the move overwrites
        // `originX`/`originY`.
        if (this.enabled) {
            origin.x = currentLayer.originX
            origin.y = currentLayer.originY
            currentLayer.moveOriginTo(Pivot(currentLayer, event.vector).resolve(currentLayer))
            pendingLayout = true
        }
        // Read after the zero change is attached, so it is the value `onDrag` measures from.
        angle = currentLayer.rotationProperty.liveValue
        updater?.appendItem(event.intTimestamp)
    }

    fun isEnabled(): Boolean = enabled

    fun setEnabled(flag: Boolean) {
        this.enabled = flag
    }
}
