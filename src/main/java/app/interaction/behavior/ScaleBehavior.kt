/*
 * Resizes a layer with a pinch gesture by attaching change values to its width and/or height.
 * Width is skipped only for VERTICAL and height only for HORIZONTAL. `onDragStart` zeroes and
 * attaches the changes, copies optional size limits once, and records the starting size. `onDrag`
 * turns the gesture's scale ratio into a size change, and `onDragEnd` detaches the changes and
 * restores any origin that was moved.
 */
package app.interaction.behavior

import app.animation.PropertyKey
import app.animation.ValueLimits
import app.expression.ast.ResponseTracker
import app.input.touch.ValueTracker
import app.layer.ChangeTarget
import app.layer.Layer
import app.layout.Bounds
import app.layout.Pivot
import app.layout.Point2
import app.layout.Size2
import app.model.enums.PanDirection

class ScaleBehavior(
    layer: Layer,
    private val direction: PanDirection,
    updater: ResponseTracker?
) : LayerResponse(layer, updater) {
    private val widthMotion = ValueLimits()
    private val heightMotion = ValueLimits()
    /**
     * Layer size captured at drag start; every `onDrag` scales from it rather than from the live
     * size.
     */
    private val startSize = Size2()
    private val savedOrigin = Point2()
    private var widthLimit: Bounds? = null
    private var heightLimit: Bounds? = null
    private var pendingLayout = false
    private var enabled = true

    override fun collectProperties(out: MutableSet<ChangeTarget>) {
        if (direction != PanDirection.VERTICAL) {
            out.add(ChangeTarget(layer!!.qualifiedName, PropertyKey.W))
        }

        if (direction != PanDirection.HORIZONTAL) {
            out.add(ChangeTarget(layer!!.qualifiedName, PropertyKey.H))
        }
    }

    override fun onDrag(event: ValueTracker) {
        val scale = event.getValue("scaleRatio")!!
        // A ratio of 1 means no change. Example: ratio 1.5 and start width 200 give a change of
        // 200 × 0.5 = 100; ratio 0.5 gives -100.
        val deltaScale = scale - 1

        if (direction != PanDirection.VERTICAL) {
            applyDelta(layer!!.widthProperty, startSize.width * deltaScale, widthMotion)
        }
        if (direction != PanDirection.HORIZONTAL) {
            applyDelta(layer!!.heightProperty, startSize.height * deltaScale, heightMotion)
        }
    }

    override fun onDragEnd(event: ValueTracker) {
        if (direction != PanDirection.VERTICAL) {
            layer!!.widthProperty.removeChange(widthMotion)
        }
        if (direction != PanDirection.HORIZONTAL) {
            layer!!.heightProperty.removeChange(heightMotion)
        }
        // The origin is restored only if `onDragStart` moved it; the flag is then cleared.
        if (pendingLayout) {
            layer!!.moveOriginTo(savedOrigin)
            pendingLayout = false
        }
        updater?.extendCurrent(event.intTimestamp)
    }

    override fun onDragStart(event: ValueTracker) {
        if (direction != PanDirection.VERTICAL) {
            widthMotion.rawValue = 0f
            // Unlike dragging, limits here are copied once per gesture, so a limit set mid-drag
            // takes effect on the next gesture.
            widthMotion.copyLimitsFrom(widthLimit)
            layer!!.widthProperty.applyChange(widthMotion, event.timestamp)
        }
        if (direction != PanDirection.HORIZONTAL) {
            heightMotion.rawValue = 0f
            heightMotion.copyLimitsFrom(heightLimit)
            layer!!.heightProperty.applyChange(heightMotion, event.timestamp)
        }

        // The old origin is saved before moving it to the gesture's pivot so that `onDragEnd` can
        // put it back.
        if (this.enabled) {
            val currentLayer = layer
            if (currentLayer != null) {
                savedOrigin.x = currentLayer.originX
                savedOrigin.y = currentLayer.originY
                currentLayer.moveOriginTo(Pivot(currentLayer, event.vector).resolve(currentLayer))
            }
            pendingLayout = true
        }
        // Filled after the zero changes are attached, so `onDrag` scales from the size at the
        // start of the drag.
        layer!!.fillSize(startSize)
        updater?.appendItem(event.intTimestamp)
    }

    fun getHeightLimit(): Bounds? = heightLimit

    fun getWidthLimit(): Bounds? = widthLimit

    fun isEnabled(): Boolean = enabled

    fun setEnabled(flag: Boolean) {
        this.enabled = flag
    }

    fun setHeightLimit(hLimit: Bounds) {
        this.heightLimit = hLimit
    }

    fun setWidthLimit(wLimit: Bounds) {
        this.widthLimit = wLimit
    }
}
