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
    private val scale = ValueLimits()
    private val pivotVector = Point2()
    private var lastDistance: Float = 0.0f
    private var lastPosition = Point2()

    override fun collectProperties(props: MutableSet<ChangeTarget>) {
        val layer = layer ?: return
        // Only the R property is reported as changed.
        props.add(ChangeTarget(layer.qualifiedName, PropertyKey.R))
    }

    /**
     * The stored value is the angle turned since drag start, measured around the pivot point found
     * there. It is not accumulated per event.
     */
    override fun onDrag(tracker: ValueTracker) {
        val angle = GeometryUtils.angleBetweenPoints(lastPosition, tracker.vector)
        scale.rawValue = GeometryUtils.angleDelta(lastDistance, angle)
    }

    override fun onDragEnd(tracker: ValueTracker) {
        val layer = layer ?: return
        layer.rotationProperty.removeChange(scale)

        updater?.extendCurrent(tracker.intTimestamp)
    }

    override fun onDragStart(tracker: ValueTracker) {
        // With no layer nothing is applied, and the updater is not touched either.
        val layer = layer ?: return
        // Reset before applyChange so a new drag does not start with the previous offset.
        scale.rawValue = 0.0f
        layer.rotationProperty.applyChange(scale, tracker.timestamp)

        // The layer's position in root coordinates is the centre of the rotation.
        lastPosition = Point2(layer.position)
        val parentLayer = layer.parentLayer
        // A layer without a parent uses its position as is.
        if (parentLayer != null) LayerTransformer.mapToRoot(parentLayer, lastPosition)

        layer.fillPosition(pivotVector)
        lastDistance = GeometryUtils.angleBetweenPoints(lastPosition, tracker.vector)

        updater?.appendItem(tracker.intTimestamp)
    }
}
