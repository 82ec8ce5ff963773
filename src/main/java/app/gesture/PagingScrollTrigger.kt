/*
 * Turns drags on a scrollable container into scroll offset changes along one axis and, on release,
 * animates the scroll property to a page boundary. A DragTracker receives each touch event and
 * calls back the listener methods. onDragStart attaches the AxisCursor and keeps its token,
 * onDragMove applies deltas only while it has that token, and onDragEnd picks a page from the
 * offset and velocity and starts a 200 ms eased animation. The animation is kept so shouldDrag can
 * answer from its isDue state, and collect reports the one scroll property this trigger changes.
 */
package app.gesture

import app.animation.FloatProperty
import app.animation.FloatTimer
import app.animation.PropertyKey
import app.animation.TimedAnimation
import app.easing.BounceMode
import app.easing.EasingFactory
import app.expression.ast.NumberExpr
import app.expression.ast.TriggerObserver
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
import kotlin.math.absoluteValue
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.round

/**
 * Scroll trigger that snap‑aligns to the next/prev page.
 */
class PagingScrollTrigger(
    ctx: TriggerObserver?,
    containerLayer: ContainerLayer,
    dir: Orientation,
    scrollEdgeEffect: BounceMode,
    private val fixedPageSize: Float?,
) : LayerTrigger(TriggerType.SCROLL, ctx, containerLayer), DragTracker.Listener {

    private val layer2: ContainerLayer = containerLayer

    private val direction: Axis = dir.toAxis()
    /**
     * Stays null when the layer has no scroll property on this axis. The snap animation is then
     * not applied, though the cursor is still detached.
     */
    private var containerRef: ValueHolder<FloatProperty>? = null
    private val gestureDriver: DragTracker
    private val scrollController: AxisCursor

    private var animation: FloatTimer? = null
    private var dragToken: Int? = null

    init {
        layer2.getScrollProperty(direction)?.let { containerRef = ValueHolder(it) }

        gestureDriver = DragTracker(this)
        // Locks the tracker to the pan direction of this axis, so deltas and velocity are read
        // along it.
        gestureDriver.setAxisLock(PanDirection.fromAxis(direction))
        scrollController = AxisCursor(containerLayer, direction, scrollEdgeEffect.amplitude)
    }

    /* --- helpers ---- */

    companion object {
        /**
         * Built once and shared by every instance as the curve for each snap animation.
         */
        private val easing = EasingFactory.instance.forName("EASE_OUT.CUBIC")
    }

    /**
     * Without a fixed page size, the cursor's viewport size is used as the page size.
     */
    private fun getPageSize() = fixedPageSize ?: scrollController.getViewportSize()

    /**
     * Clamps to the cursor's maximum offset. Example: page size 300, maximum offset 700 and page 3
     * give min(900, 700) = 700.
     */
    private fun scrollOffsetForPage(i1: Int): Float {
        val pageSize = getPageSize()
        return min(i1 * pageSize, scrollController.getMaxOffset())
    }

    private fun animateSnap(l1: Long) {
        val b1 = gestureDriver.getVelocity(direction)

        val g1 = scrollController.getCurrentSize()
        val pageSize = getPageSize()

        // At or past the end, snap to the last page. Example: content extent 1000, page size 300
        // gives ceil(3.33) - 1 = 3.
        val h1 = if (g1 >= scrollController.getMaxOffset()) {
            val pageCount = ceil(scrollController.getContentExtent() / pageSize).toInt()
            pageCount - 1
        } else if (g1 <= 0f) {
            0
        } else if (!(b1.absoluteValue >= 50f)) {
            // When the velocity's magnitude is below 50, velocity is ignored and the nearest page
            // wins. Example: offset 400 and page size 300 give round(1.33) = 1.
            round(g1 / pageSize).toInt()
        } else if (b1 > 0f) {
            // A positive velocity of 50 or more floors to the page at or before the offset, so 400
            // / 300 gives page 1.
            floor(g1 / pageSize).toInt()
        } else {
            // A negative velocity of magnitude 50 or more ceils to the page at or after the
            // offset, so 400 / 300 gives page 2.
            ceil(g1 / pageSize).toInt()
        }

        // snap to the chosen page
        animation = TimedAnimation(NumberExpr(scrollOffsetForPage(h1)), 200, easing)

        scrollController.detach()
        // The cursor is detached first. The animation!! holds because the animation was set just
        // above, and the timer starts at the drag-end time.
        containerRef?.value?.animate(animation!!, l1)
    }

    /* --- DragTracker.Listener ---- */

    override fun onDragStart(l1: Long, dx: Float, dy: Float) {
        // The drag start stores the drag token. `onDragMove` ignores moves until it is set.
        dragToken = scrollController.attach(l1, fixedPageSize)
        currentSession?.onActivated(this)
    }

    override fun shouldDrag(l1: Long) = animation?.isDue(l1) == false

    override fun onDragEnd(l1: Long) {
        animateSnap(l1)

        // The session is told only after the snap starts, and the token is cleared last so any
        // later move returns early.
        currentSession?.onEnded(this)
        dragToken = null
    }

    override fun onDragMove(l1: Long) {
        val p1 = dragToken ?: return

        val b1 = gestureDriver.deltaOn(direction)
        scrollController.updateOffset(-b1, p1)
    }

    override fun collect(out: MutableSet<ChangeTarget>) {
        // Without a layer nothing is reported. X maps to SX and Y to SY, and other axes add
        // nothing.
        val m1 = layer ?: return
        when (direction) {
            Axis.X -> out.add(ChangeTarget(m1.qualifiedName, PropertyKey.SX))
            Axis.Y -> out.add(ChangeTarget(m1.qualifiedName, PropertyKey.SY))
            else -> {}
        }
    }

    /* --- bookkeeping --- */

    override fun reset() {
        gestureDriver.reset()
    }

    override val descriptor: PointerGesture get() = direction.toMoveType()

    override fun isAvailable() = layer2.isScrollEnabled

    /* --- event pump --- */

    override fun handle(event: TouchTracker) {
        gestureDriver.onEvent(event)
    }

    override fun subscribe(callback: (SimpleResponse) -> Unit) {}
}
