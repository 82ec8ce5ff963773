/*
 * Publishes the touch centroid and drag offsets into the gesture state and drives an inherited
 * begin/update/end drag sequence. Each event first writes the centroid as currentX/currentY, then
 * goes to a DragTracker set to need fingerCount pointers. The tracker calls back through the
 * listener, which routes start, move and end to private handlers. Start and move write the
 * tracker's per-axis deltas as dragX/dragY before beginDrag or updateDrag runs.
 */
package app.gesture

import app.expression.ast.TriggerObserver
import app.input.touch.TouchTracker
import app.interaction.behavior.DragBehavior
import app.interaction.behavior.ResponseList
import app.layer.Layer
import app.layout.Point2
import app.model.enums.Axis
import app.model.enums.PanDirection
import app.model.enums.PointerGesture
import app.model.enums.TriggerType

class DragRecognizer(
    ctx: TriggerObserver?,
    layer: Layer,
    private val fingerCount: Int,
    responses: ResponseList
) : TouchGesture(TriggerType.DRAG, ctx, layer, responses) {

    /**
     * onDragStart publishes the offset and then begins the drag, onDragMove publishes and updates
     * the drag, and onDragEnd ends the drag. shouldDrag always answers false.
     */
    private val listener: DragTracker.Listener = object : DragTracker.Listener {
        override fun onDragStart(timestamp: Long, dx: Float, dy: Float) {
            this@DragRecognizer.handleStart(timestamp)
        }

        override fun onDragEnd(timestamp: Long) {
            this@DragRecognizer.handleEnd(timestamp)
        }

        override fun onDragMove(timestamp: Long) {
            this@DragRecognizer.handleMove(timestamp)
        }

        override fun shouldDrag(timestamp: Long): Boolean {
            return false
        }
    }
    /**
     * Declared after listener so the listener is already set when passed in; swapping the two
     * would hand the tracker a null listener.
     */
    private val tracker = DragTracker(this.listener)

    init {
        // These names match the keys handle writes the centroid under.
        state.setAxisNames("currentX", "currentY")
        tracker.setMinPointers(fingerCount)
    }

    override val descriptor: PointerGesture
        get() = PointerGesture.MOVE_FREE

    override fun reset() {
        this.tracker.reset()
    }

    /**
     * True only for a two-finger recognizer with exactly one response, a DragBehavior on this same
     * layer instance (=== compares references) with FREE direction.
     */
    fun isSingleFreeDrag(): Boolean {
        return listeners.responses.size == 1 && this.fingerCount == 2 && listeners.responses[0] is DragBehavior && (listeners.responses[0] as DragBehavior).layer === this.layer && (listeners.responses[0] as DragBehavior).direction === PanDirection.FREE
    }

    override fun handle(event: TouchTracker) {
        val centroid: Point2? = event.centroid
        // A null centroid leaves the previous currentX/currentY in place.
        if (centroid != null) {
            state.putValue("currentX", centroid.x)
            state.putValue("currentY", centroid.y)
        }

        // Runs after the centroid is stored, so callbacks fired by this event read the current
        // values.
        this.tracker.onEvent(event)
    }

    private fun handleStart(timestamp: Long) {
        this.publishDragOffset()
        this.beginDrag(timestamp)
    }

    private fun handleEnd(timestamp: Long) {
        this.endDrag(timestamp)
    }

    private fun handleMove(timestamp: Long) {
        this.publishDragOffset()
        this.updateDrag(timestamp)
    }

    /**
     * Called before beginDrag and updateDrag, so those see the offsets of the event that triggered
     * them.
     */
    private fun publishDragOffset() {
        state.putValue("dragX", tracker.deltaOn(Axis.X))
        state.putValue("dragY", tracker.deltaOn(Axis.Y))
    }
}
