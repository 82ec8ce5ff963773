/*
 * Rotates a layer by the angle a drag sweeps around the layer's position in root coordinates.
 * onDragStart applies a zero rotation offset and records the centre and the start angle. onDrag
 * sets the offset to the angle from that start angle. onDragEnd removes the offset. onDragStart
 * must run first, since it sets center and startAngle.
 */
package app.interaction.behavior

import app.animation.PropertyKey
import app.animation.ValueLimits
import app.expression.ast.ResponseTracker
import app.input.touch.ValueTracker
import app.layer.ChangeTarget
import app.layer.Layer
import app.layout.Point2
import io.vallavo.core.utils.GeometryUtils
import io.vallavo.core.utils.LayerTransformer

class ScaleResponse(layer: Layer, tracker: ResponseTracker?) : LayerResponse(layer, tracker) {
    private val angleChange = ValueLimits()
    private val pivotVector = Point2()
    private var startAngle: Float = 0.0f
    private var center = Point2()

    override fun collectProperties(props: MutableSet<ChangeTarget>) {
        val layer = layer ?: return
        props.add(ChangeTarget(layer.qualifiedName, PropertyKey.R))
    }

    override fun onDrag(tracker: ValueTracker) {
        val angle = GeometryUtils.angleBetweenPoints(center, tracker.vector)
        // The offset is recomputed from the start angle each time, not accumulated, so each step
        // replaces the last one.
        angleChange.rawValue = GeometryUtils.angleDelta(startAngle, angle)
    }

    override fun onDragEnd(tracker: ValueTracker) {
        val layer = layer ?: return
        layer.rotationProperty.removeChange(angleChange)

        updater?.extendCurrent(tracker.intTimestamp)
    }

    override fun onDragStart(tracker: ValueTracker) {
        val layer = layer ?: return
        angleChange.rawValue = 0.0f
        layer.rotationProperty.applyChange(angleChange, tracker.timestamp)

        // The layer's position in root coordinates is the centre of the rotation.
        center = Point2(layer.position)
        val parentLayer = layer.parentLayer
        // Without a parent, the layer's own position is used as it is.
        if (parentLayer != null) LayerTransformer.mapToRoot(parentLayer, center)

        layer.fillPosition(pivotVector)
        startAngle = GeometryUtils.angleBetweenPoints(center, tracker.vector)

        updater?.appendItem(tracker.intTimestamp)
    }
}
