/*
 * Resizes a layer by dragging along one or both axes, keeping a pivot point fixed. onDragStart
 * resets the offsets, copies the limits and applies the width, height, x and y changes to the
 * layer's properties. onDrag turns dragX and dragY into clamped size offsets through applyDelta,
 * then works out position offsets around the pivot. onDragEnd removes the same changes and passes
 * the end time to the updater. onDragStart must run before onDrag, because that is where the
 * changes are applied. The Direction enum maps eight compass directions to a sign for each axis
 * and to a pivot on the opposite edge.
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
import app.layout.Pivot
import app.layout.Point2

class DragResponse(
    layer: Layer,
    private val ratio: Float,
    dir: Direction,
    private val pivot: Pivot,
    tracker: ResponseTracker?
) : LayerResponse(layer, tracker) {
    private var widthRange: Bounds? = null
    private var heightRange: Bounds? = null
    /**
     * Null means the axis is not driven: its properties are neither collected nor changed.
     */
    private val horizontalDirection: app.model.enums.Direction?
    private val verticalDirection: app.model.enums.Direction?
    private val widthChange = ValueLimits()
    private val heightChange = ValueLimits()
    private val xChange = ValueLimits()
    private val yChange = ValueLimits()
    /**
     * Reused output for rotateAroundPivot, so a drag step allocates no new point.
     */
    private val point = Point2()

    init {
        horizontalDirection = dir.horizontalDirection()
        verticalDirection = dir.verticalDirection()
    }

    fun setHeightRange(range: Bounds?) {
        heightRange = range
    }

    fun setWidthRange(range: Bounds?) {
        widthRange = range
    }

    /**
     * A diagonal direction declares all four of W, X, H and Y. A straight direction declares only
     * the pair for its own axis.
     */
    override fun collectProperties(props: MutableSet<ChangeTarget>) {
        val layer = layer ?: return
        if (horizontalDirection != null) {
            props.add(ChangeTarget(layer.qualifiedName, PropertyKey.W))
            props.add(ChangeTarget(layer.qualifiedName, PropertyKey.X))
        }
        if (verticalDirection != null) {
            props.add(ChangeTarget(layer.qualifiedName, PropertyKey.H))
            props.add(ChangeTarget(layer.qualifiedName, PropertyKey.Y))
        }
    }

    override fun onDrag(tracker: ValueTracker) {
        val layer = layer ?: return
        // The pivot is resolved against the layer's state before this step's size offsets are
        // written.
        val p = pivot.resolve(layer)
        if (horizontalDirection != null) {
            val dragX = tracker.getValue("dragX")
            // A missing dragX leaves the width offset as it was. The drag value is scaled by
            // ratio and signed by the axis direction.
            if (dragX != null) {
                applyDelta(
                    layer.widthProperty,
                    horizontalDirection.applySign(dragX.toFloat() * ratio), widthChange
                )
            }
        }
        if (verticalDirection != null) {
            val dragY = tracker.getValue("dragY")
            if (dragY != null) {
                applyDelta(
                    layer.heightProperty,
                    verticalDirection.applySign(dragY.toFloat() * ratio), heightChange
                )
            }
        }
        // Position offsets that keep the pivot in place while the size changes.
        LayerGeometry.rotateAroundPivot(layer, p, widthChange.rawValue, heightChange.rawValue, point)
        // Both position offsets are written even when an axis is inactive. Only those applied in
        // onDragStart reach the layer.
        xChange.rawValue = point.x
        yChange.rawValue = point.y
    }

    override fun onDragEnd(tracker: ValueTracker) {
        val layer = layer ?: return
        if (horizontalDirection != null) {
            layer.widthProperty.removeChange(widthChange)
            layer.xProperty.removeChange(xChange)
        }
        if (verticalDirection != null) {
            layer.heightProperty.removeChange(heightChange)
            layer.yProperty.removeChange(yChange)
        }
        // Pairs with appendItem in onDragStart. It is skipped when there is no updater.
        updater?.extendCurrent(tracker.intTimestamp)
    }

    override fun onDragStart(tracker: ValueTracker) {
        val layer = layer ?: return
        if (horizontalDirection != null) {
            // Zeroing first means a new drag starts from the current size and position, not the
            // previous drag's offsets.
            widthChange.rawValue = 0f
            xChange.rawValue = 0f
            // Limits are copied at every start, so setWidthRange and setHeightRange take effect at
            // the next drag. The x axis uses widthRange and the y axis uses heightRange.
            widthChange.copyLimitsFrom(widthRange)
            layer.widthProperty.applyChange(widthChange, tracker.timestamp)
            layer.xProperty.applyChange(xChange, tracker.timestamp)
        }
        if (verticalDirection != null) {
            heightChange.rawValue = 0f
            yChange.rawValue = 0f
            heightChange.copyLimitsFrom(heightRange)
            layer.heightProperty.applyChange(heightChange, tracker.timestamp)
            layer.yProperty.applyChange(yChange, tracker.timestamp)
        }
        updater?.appendItem(tracker.intTimestamp)
    }

    enum class Direction {
        UP,
        DOWN,
        LEFT,
        RIGHT,
        UP_LEFT,
        UP_RIGHT,
        DOWN_LEFT,
        DOWN_RIGHT;

        /**
         * LEFT variants map to DECREASE and RIGHT variants to INCREASE. UP and DOWN have no
         * horizontal axis.
         */
        fun horizontalDirection(): app.model.enums.Direction? {
            return when (this) {
                LEFT, UP_LEFT, DOWN_LEFT -> app.model.enums.Direction.DECREASE
                RIGHT, UP_RIGHT, DOWN_RIGHT -> app.model.enums.Direction.INCREASE
                else -> null
            }
        }

        /**
         * UP variants map to DECREASE and DOWN variants to INCREASE. LEFT and RIGHT have no
         * vertical axis.
         */
        fun verticalDirection(): app.model.enums.Direction? {
            return when (this) {
                UP, UP_LEFT, UP_RIGHT -> app.model.enums.Direction.DECREASE
                DOWN, DOWN_LEFT, DOWN_RIGHT -> app.model.enums.Direction.INCREASE
                else -> null
            }
        }

        /**
         * The pivot sits on the edge opposite the drag, in fractions of the layer size. For
         * example, UP gives (0.5, 1), LEFT gives (1, 0.5) and DOWN_RIGHT gives (0, 0).
         */
        fun pivot(): Pivot {
            val pivotX: Float
            // Starting at 0 is what gives DOWN, DOWN_LEFT and DOWN_RIGHT their top-edge pivot,
            // since those branches set only pivotX.
            var pivotY = 0f
            when (this) {
                UP -> {
                    pivotX = 0.5f
                    pivotY = 1f
                }

                DOWN -> pivotX = 0.5f
                LEFT -> {
                    pivotX = 1f
                    pivotY = 0.5f
                }

                RIGHT -> {
                    pivotX = 0f
                    pivotY = 0.5f
                }

                UP_LEFT -> {
                    pivotX = 1f
                    pivotY = 1f
                }

                UP_RIGHT -> {
                    pivotX = 0f
                    pivotY = 1f
                }

                DOWN_LEFT -> pivotX = 1f
                DOWN_RIGHT -> pivotX = 0f
                else -> {
                    pivotX = 0.5f
                    pivotY = 0.5f
                }
            }
            return Pivot(Point2(pivotX, pivotY), true)
        }
    }
}
