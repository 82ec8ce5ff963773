/*
 * Lets a layer follow a drag gesture by attaching an offset change to its X and/or Y property. The
 * axes used depend on `direction`: X is skipped only for VERTICAL and Y only for HORIZONTAL, so
 * any other direction drives both. `onDragStart` attaches each zeroed `ValueLimits`, `onDrag`
 * bounds and updates it, and `onDragEnd` detaches it, so the calls must come in that order. Motion
 * limits come either from the parent's geometry on every event or from bounds set beforehand with
 * `setXLimit`/`setYLimit`.
 */
package app.interaction.behavior

import app.animation.PropertyKey
import app.animation.ValueLimits
import app.expression.ast.ResponseTracker
import app.input.touch.ValueTracker
import app.layer.ChangeTarget
import app.layer.Layer
import app.layer.LayerGeometry
import app.layout.Bounds
import app.layout.Frame
import app.model.enums.Axis
import app.model.enums.PanDirection

class DragBehavior(
    layer: Layer,
    val direction: PanDirection,
    updater: ResponseTracker?
) : LayerResponse(layer, updater) {
    /**
     * Offset applied to the layer's X property while a drag is active; the same object is attached
     * and later removed, so it must not be replaced mid-drag.
     */
    private val xMotion = ValueLimits()
    private val yMotion = ValueLimits()
    /**
     * Fixed limits used only when `limitToParent` is false; they stay null until a setter is
     * called.
     */
    private var xLimit: Bounds? = null
    private var yLimit: Bounds? = null
    private var limitToParent = false
    private var speed = 1f

    /**
     * Reports the properties this behavior writes, using the same axis rule as the drag callbacks,
     * so the set always matches what gets attached.
     */
    override fun collectProperties(out: MutableSet<ChangeTarget>) {
        if (direction != PanDirection.VERTICAL) {
            out.add(ChangeTarget(layer!!.qualifiedName, PropertyKey.X))
        }

        if (direction != PanDirection.HORIZONTAL) {
            out.add(ChangeTarget(layer!!.qualifiedName, PropertyKey.Y))
        }
    }

    /**
     * Computes motion limits on one axis from the parent's size and the layer's bounds. Example:
     * parent size 300, bounds 40..140 (size 100), position 60 gives startGap 20 and endGap 80, so
     * min is 20 and max is 300 - 80 = 220. Nothing changes if the layer or its parent is missing.
     */
    private fun updateMotionRange(motion: ValueLimits, axis: Axis, bounds: Frame) {
        val actualLayer = this.layer ?: return
        val parent = actualLayer.parentLayer ?: return

        val availableSize =
            parent.getSizeProperty(axis.toDimension()).liveValue
        val startGap = actualLayer.getPositionProperty(axis).liveValue - bounds.getStart(axis)
        val endGap = bounds.getEnd(axis) - actualLayer.getPositionProperty(axis).liveValue

        // When the bounds are not smaller than the parent, the two results trade places. With the
        // same gaps and a parent of size 80, min becomes 80 - 80 = 0 and max becomes 20.
        if (availableSize > bounds.getDimension(axis.toDimension())) {
            motion.minLimit = startGap
            motion.maxLimit = availableSize - endGap
        } else {
            motion.minLimit = availableSize - endGap
            motion.maxLimit = startGap
        }
    }

    override fun onDrag(event: ValueTracker) {
        // With limitToParent, limits are recomputed on every event from the current geometry.
        // Otherwise the fixed limits from setXLimit/setYLimit are copied, and these may still be
        // null.
        if (limitToParent) {
            // Limits follow the layer's current bounds inside its parent
            val bounds = LayerGeometry.computeBounds(layer!!)
            if (direction != PanDirection.VERTICAL) {
                updateMotionRange(xMotion, Axis.X, bounds)
            }
            if (direction != PanDirection.HORIZONTAL) {
                updateMotionRange(yMotion, Axis.Y, bounds)
            }
        } else {
            if (direction != PanDirection.VERTICAL) {
                xMotion.copyLimitsFrom(this.xLimit)
            }
            if (direction != PanDirection.HORIZONTAL) {
                yMotion.copyLimitsFrom(this.yLimit)
            }
        }

        if (direction != PanDirection.VERTICAL) {
            val dx = event.getValue("dragX")!!
            // The offset is the gesture's travel scaled by `speed`; for example dragX 50 at speed
            // 0.5 gives 25. The `!!` throws if the event has no such value.
            xMotion.rawValue = dx * speed
        }
        if (direction != PanDirection.HORIZONTAL) {
            val dy = event.getValue("dragY")!!
            yMotion.rawValue = dy * speed
        }
    }

    /**
     * Detaches the offsets so the property stops being driven by this gesture, then lets the
     * tracker extend its current entry to the end time.
     */
    override fun onDragEnd(event: ValueTracker) {
        if (direction != PanDirection.VERTICAL) {
            layer!!.xProperty.removeChange(xMotion)
        }
        if (direction != PanDirection.HORIZONTAL) {
            layer!!.yProperty.removeChange(yMotion)
        }
        updater?.extendCurrent(event.intTimestamp)
    }

    /**
     * Resets each offset to zero before attaching it, so the first frame adds nothing and the
     * layer does not jump to the previous gesture's value.
     */
    override fun onDragStart(event: ValueTracker) {
        if (direction != PanDirection.VERTICAL) {
            xMotion.rawValue = 0f
            layer!!.xProperty.applyChange(xMotion, event.timestamp)
        }
        if (direction != PanDirection.HORIZONTAL) {
            yMotion.rawValue = 0f
            layer!!.yProperty.applyChange(yMotion, event.timestamp)
        }
        updater?.appendItem(event.intTimestamp)
    }

    fun setLimitToParent(flag: Boolean) {
        limitToParent = flag
    }

    fun setSpeed(factor: Float) {
        speed = factor
    }

    fun setXLimit(bounds: Bounds) {
        this.xLimit = bounds
    }

    fun setYLimit(bounds: Bounds) {
        this.yLimit = bounds
    }
}
