/*
 * Scrolls a container freely along one axis. Drag deltas move the offset through the AxisCursor,
 * and on release the edge effect may produce a coasting curve from the release velocity. A
 * DragTracker feeds the listener methods. onDragStart attaches the cursor and keeps its token,
 * onDragMove applies deltas only while it has that token, and onDragEnd detaches the cursor,
 * builds the curve and animates the scroll property with it. The stored curve, which may be null,
 * is what shouldDrag checks.
 */
package app.gesture

import app.animation.FloatProperty
import app.animation.FloatTimer
import app.animation.PropertyKey
import app.easing.BounceMode
import app.easing.CurveFactory
import app.expression.ast.TriggerObserver
import app.input.touch.Marker
import app.input.touch.TouchTracker
import app.interaction.effect.SimpleResponse
import app.layer.AxisCursor
import app.layer.ChangeTarget
import app.layer.ContainerLayer
import app.model.enums.Axis
import app.model.enums.Orientation
import app.model.enums.PanDirection
import app.model.enums.PointerGesture
import app.model.enums.TriggerType
import app.trigger2.LayerTrigger
import io.vallavo.core.utils.ValueHolder

/**
 * Scroll trigger that performs **free, non‑snap scrolling**.
 *
 * - Extends [LayerTrigger] so it can report to its trigger session.
 * - Implements [DragTracker.Listener] to receive raw drag callbacks.
 * - Implements [Marker].
 */
class ScrollTrigger(
    ctx: TriggerObserver?,
    containerLayer: ContainerLayer,
    dir: Orientation,
    scrollEdgeEffect: BounceMode
) : LayerTrigger(TriggerType.SCROLL, ctx, containerLayer), DragTracker.Listener, Marker {

    private val layer3: ContainerLayer = containerLayer

    private val direction: Axis = dir.toAxis()
    private var scrollRef: ValueHolder<FloatProperty>? = null
    private val gestureDriver: DragTracker
    /**
     * Built once from the bounce mode and used for every release curve.
     */
    private val edgeEffect: CurveFactory
    private val scrollController: AxisCursor

    private var animation: FloatTimer? = null
    private var dragToken: Int? = null

    init {
        layer3.getScrollProperty(direction)
            ?.let { scrollRef = ValueHolder(it) }

        gestureDriver = DragTracker(this)
        gestureDriver.setAxisLock(PanDirection.fromAxis(direction))

        edgeEffect = scrollEdgeEffect.createFactory()
        scrollController = AxisCursor(containerLayer, direction, scrollEdgeEffect.amplitude)
    }

    /* --- DragTracker.Listener ---- */

    override fun onDragStart(l1: Long, dx: Float, dy: Float) {
        // Attaches with only the time. The returned token is what onDragMove passes back.
        dragToken = scrollController.attach(l1)
        currentSession?.onActivated(this)
    }

    override fun shouldDrag(l1: Long): Boolean = animation?.isDue(l1) == false

    override fun onDragEnd(l1: Long) {
        // The drag cursor is detached and `dragToken` cleared, so later moves are ignored until
        // the next drag.
        scrollController.detach()

        dragToken = null

        val c1 = gestureDriver.getVelocity(direction)
        // The curve starts at the current offset with the velocity negated, as deltas are, and is
        // bounded by 0 and the maximum offset. The factory may return null.
        val curve = edgeEffect.createCurve(scrollController.getCurrentSize(), -c1, 0f, scrollController.getMaxOffset())

        // Stored even when null, in which case shouldDrag returns false.
        animation = curve

        if (curve != null) {
            scrollRef?.value?.animate(curve, l1)
        }

        currentSession?.onEnded(this)
    }

    override fun onDragMove(l1: Long) {
        val p1 = dragToken ?: return

        val b1 = gestureDriver.deltaOn(direction)
        // The delta is negated, matching the sign used for the velocity at release.
        scrollController.updateOffset(-b1, p1)
    }

    override fun collect(out: MutableSet<ChangeTarget>) {
        layer?.let { m1 ->
            when (direction) {
                Axis.X -> out.add(ChangeTarget(m1.qualifiedName, PropertyKey.SX))
                Axis.Y -> out.add(ChangeTarget(m1.qualifiedName, PropertyKey.SY))
                else -> {}
            }
        }
    }

    /* --- bookkeeping --- */

    override fun reset() {
        // Resets only the drag tracker. The cursor, token and animation are left as they are.
        gestureDriver.reset()
    }

    override val descriptor: PointerGesture get() = direction.toMoveType()

    override fun isAvailable(): Boolean = layer3.isScrollEnabled

    /* --- event pump --- */

    override fun handle(event: TouchTracker) {
        gestureDriver.onEvent(event)
    }

    override fun subscribe(callback: (SimpleResponse) -> Unit) {}
}
