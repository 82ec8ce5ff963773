/*
 * Tracks a scroll gesture along one axis of a ContainerLayer and lets the position go past its
 * range, with the overshoot multiplied by scale. attach measures content and viewport, computes
 * maxOffset and registers animator as a change on the layer's scroll property. updateOffset then
 * sets the animator from a cumulative delta, and detach removes it. Each attach takes a new token
 * from the shared IdCounter, and updateOffset ignores any other token.
 */
package app.layer

import app.animation.ValueLimits
import app.layout.Frame
import app.model.enums.Axis
import app.model.enums.Dimension
import io.vallavo.core.utils.ValueHolder
import kotlin.math.ceil
import kotlin.math.max

internal class AxisCursor(
    layer: ContainerLayer,
    private val axis: Axis,
    private val scale: Float,
) {

    private val axisKind: Dimension = axis.toDimension()
    private val layerRef = ValueHolder(layer)
    /**
     * Token of the current attach; while null, every updateOffset call is ignored.
     */
    private var pendingToken: Int? = null
    private var maxOffset: Float = 0f
    private var contentExtent: Float = 0f
    private var viewportSize: Float = 0f
    private val inverseScale: Float = if (scale == 0f) 0f else 1f / scale
    private var initialSize: Float = 0f
    /**
     * Unscaled drag position at attach; each delta is added to this, not to the previous result.
     */
    private var currentOffset: Float = 0f
    private var currentSize: Float = 0f
    private val animator = ValueLimits()

    private fun applyAnimation() {
        // The animator carries the difference from the scroll value read at attach, not the
        // absolute position.
        animator.rawValue = currentSize - initialSize
    }

    // Undoes the scaling applied to values outside [0, maxOffset].
    private fun clampNegative(value: Float): Float {
        // With maxOffset 100 and scale 0.5, 110 becomes 120 and -5 becomes -10, undoing
        // clampScaled.
        var result = value
        if (result < 0f) {
            result *= inverseScale
        } else if (result > maxOffset) {
            result = (result - maxOffset) * inverseScale + maxOffset
        }
        return result
    }

    // Scales the part of a value that lies outside [0, maxOffset].
    private fun clampScaled(value: Float): Float {
        // With maxOffset 100 and scale 0.5, 120 becomes 110 and -10 becomes -5; values in range
        // pass through.
        var result = value
        if (result < 0f) {
            result *= scale
        } else if (result > maxOffset) {
            result = (result - maxOffset) * scale + maxOffset
        }
        return result
    }

    fun detach() {
        val layer = getLayer() ?: return
        // !! throws if the layer has no scroll property for this axis.
        layer.getScrollProperty(axis)!!.removeChange(animator)
        pendingToken = null
    }

    fun getViewportSize(): Float = viewportSize

    fun getContentExtent(): Float = contentExtent

    fun getLayer(): ContainerLayer? = layerRef.value

    fun getMaxOffset(): Float = maxOffset

    fun getCurrentSize(): Float = currentSize

    fun updateOffset(delta: Float, token: Int) {
        if (pendingToken == null || token != pendingToken) return
        // With maxOffset 100, scale 0.5, currentOffset 80 and delta 40, the sum is 120 and the
        // result is 110.
        currentSize = clampScaled(currentOffset + delta)
        applyAnimation()
    }

    fun attach(timestamp: Long, columnWidth: Float? = null): Int {
        val layer = getLayer() ?: return 0
        if (pendingToken != null) {
            detach()
        }

        IdCounter.counter = IdCounter.counter + 1
        val token = IdCounter.counter
        pendingToken = token

        // Without children bounds, the layer's own width and height at the origin are used as the
        // content frame.
        val childrenBounds = layer.getChildrenBounds() ?: Frame(
            x = 0f,
            y = 0f,
            width = layer.widthProperty.liveValue,
            height = layer.heightProperty.liveValue,
        )

        contentExtent = childrenBounds.position.getCoordinate(axis) + childrenBounds.size.getDimension(axisKind)
        viewportSize = layer.getSizeProperty(axisKind).liveValue
        // Far edge of the content minus the viewport, never below 0; columnWidth rounds it up to
        // whole columns, e.g. extent 1050, viewport 400 and column 200 give 650, then 800.
        maxOffset = if (columnWidth != null) {
            ceil(max(contentExtent - viewportSize, 0f) / columnWidth) * columnWidth
        } else {
            max(contentExtent - viewportSize, 0f)
        }

        currentSize = layer.getScrollProperty(axis)!!.liveValue
        initialSize = currentSize
        // Maps an overscrolled position back to drag space, so with a nonzero scale a delta of 0
        // reproduces it.
        currentOffset = clampNegative(currentSize)
        animator.rawValue = 0f
        layer.getScrollProperty(axis)!!.applyChange(animator, timestamp)
        return token
    }
}
