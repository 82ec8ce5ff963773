/*
 * Moves a layer's X or Y position with a one-axis drag and settles it at one of two rest points:
 * where the layer stood when this was built, or that point shifted by threshold in the pull
 * direction. DragTracker calls back into this class on drag start, move and end. Start attaches a
 * ValueLimits offset to the position property, each move rewrites it through the OverPullMode, and
 * end removes it and animates to a rest point. setOverPullBehavior must be called before the first
 * move, and responses run only on commit.
 */
package app.gesture

import app.animation.PropertyKey
import app.animation.TimedAnimation
import app.animation.ValueLimits
import app.easing.Easing
import app.easing.EasingFactory
import app.expression.ast.Expression
import app.expression.ast.NumberExpr
import app.expression.ast.TriggerObserver
import app.input.touch.TouchTracker
import app.interaction.effect.ResponseList
import app.interaction.effect.SimpleResponse
import app.layer.ChangeTarget
import app.layer.Layer
import app.layout.Timing
import app.model.enums.Axis
import app.model.enums.Direction
import app.model.enums.PointerGesture
import app.model.enums.SwipeDirection
import app.model.enums.TriggerType
import app.scene.player.EngineHandle
import app.trigger2.LayerTrigger
import io.vallavo.core.utils.Interpolations
import kotlin.math.abs

class PullBehavior(
    ctx: TriggerObserver,
    layer: Layer,
    private val direction: SwipeDirection,
    private val threshold: Float,
    private val successEasing: Easing,
    private val successDuration: Expression,
    private val responses: ResponseList,
) : LayerTrigger(TriggerType.PULL, ctx, layer), DragTracker.Listener {
    private val axis = direction.toAxis()
    /**
     * Live drag displacement layered onto the position property between onDragStart and onDragEnd
     * or reset.
     */
    private val offset = ValueLimits()
    private val offsetProperty = layer.getPositionProperty(axis)
    private val startOffset = offsetProperty.liveValue.toFloat()
    /**
     * Example: a start of 0 and a threshold of 100, pulled toward DECREASE, give an endOffset of
     * -100.
     */
    private val endOffset: Float = startOffset + direction.toDirection().applySign(threshold)
    private val tracker = DragTracker(this).apply {
        setAxisLock(direction.toPanDirection())
    }

    /**
     * This is chosen again at each drag start, so a layer already resting at endOffset is dragged
     * back toward startOffset.
     */
    private var moveDirection = direction.toDirection()
    private var overPullBehavior: OverPullMode? = null
    private var blocksSameAxis: Boolean = false

    fun setFingerCount(fingerCount: Int) {
        tracker.setMinPointers(fingerCount)
    }

    override val descriptor: PointerGesture
        get() = direction.toAxis().toMoveType()

    private val snapBackAnimation = Timing(0, 200, releaseEasing)

    /**
     * Another PullBehavior on the same axis matches only when this one's last drag started past
     * startOffset in the pull direction.
     */
    override fun matches(other: LayerTrigger): Boolean {
        if (super.matches(other)) return true
        return if (other is PullBehavior && other.axis === axis) {
            blocksSameAxis
        } else {
            false
        }
    }

    fun setOverPullBehavior(mode: OverPullMode) {
        overPullBehavior = mode
    }

    override fun handle(event: TouchTracker) {
        tracker.onEvent(event)
    }

    override fun onDragStart(time: Long, dx: Float, dy: Float) {
        val currentOffset: Float = offsetProperty.liveValue.toFloat()
        // This picks the direction away from the nearer rest point. With start 0 and end 100, an
        // offset of 30 moves toward INCREASE and one of 80 toward DECREASE; a tie goes to the
        // opposite direction.
        moveDirection = if (abs(currentOffset - startOffset) < abs(currentOffset - endOffset)) {
            direction.toDirection()
        } else {
            direction.toDirection().opposite()
        }

        val value = when (direction.toAxis()) {
            Axis.X -> dx
            Axis.Y -> dy
        }
        blocksSameAxis = when (direction.toDirection()) {
            Direction.INCREASE -> currentOffset + value > startOffset
            Direction.DECREASE -> currentOffset + value < startOffset
        }

        // Zeroed before attaching, so the property keeps its current value until the first move.
        offset.rawValue = 0f
        offsetProperty.applyChange(offset, time)

        currentSession?.onActivated(this)
        ctx?.fireEvent(time.toInt())
    }

    override fun onDragMove(time: Long) {
        // A move against moveDirection leaves the last offset in place.
        if (!tracker.isMovingAlong(moveDirection, axis)) return

        val delta = abs(tracker.deltaOn(axis))
        // Throws if no OverPullMode was set.
        val displacement = checkNotNull(overPullBehavior).resist(delta, threshold)
        offset.rawValue = moveDirection.applySign(displacement)
    }

    override fun onDragEnd(time: Long) {
        offsetProperty.removeChange(offset)

        if (shouldCommit()) {
            // A committed pull lands on the rest point it was heading for; a failed one snaps back
            // to the point it left.
            val targetOffset = if (moveDirection == direction.toDirection()) endOffset else startOffset
            val durationMs = Interpolations.toMillis(successDuration, 0)
            offsetProperty.animate(TimedAnimation(NumberExpr(targetOffset), durationMs, successEasing), time)
            // Responses are scheduled for the moment the settle animation finishes.
            responses.execute(time + durationMs)
        } else {
            val targetOffset =
                if (moveDirection == direction.toDirection()) startOffset else endOffset
            // This uses the fixed 200 ms ease-out timing rather than successEasing.
            offsetProperty.animate(TimedAnimation(NumberExpr(targetOffset), snapBackAnimation), time)
        }

        currentSession?.onEnded(this)
        ctx?.endEvent(time.toInt())
    }

    // Commits when pulled past half the threshold or flicked fast enough.
    private fun shouldCommit(): Boolean {
        if (!tracker.isMovingAlong(moveDirection, axis)) return false
        // Example: with a threshold of 100, a drag beyond 50 commits; otherwise the axis velocity
        // must pass 400 in moveDirection.
        if (abs(tracker.deltaOn(axis)) > threshold * 0.5f) return true
        return moveDirection.beyondThreshold(tracker.getVelocity(axis), 400f)
    }

    override fun reset() {
        tracker.reset()
        offsetProperty.removeChange(offset)
    }

    override fun shouldDrag(timestamp: Long): Boolean = false

    override fun subscribe(callback: (SimpleResponse) -> Unit) {
        responses.forEachResponse(callback)
    }

    override fun collect(out: MutableSet<ChangeTarget>) {
        // With no layer nothing is reported, not even the responses' dependencies.
        val targetLayer = layer ?: return
        if (axis == Axis.X) out.add(ChangeTarget(targetLayer.qualifiedName, PropertyKey.X))
        else if (axis == Axis.Y) out.add(ChangeTarget(targetLayer.qualifiedName, PropertyKey.Y))
        responses.collectDependencies(out)
    }

    override fun setContext(context: EngineHandle) {
        super.setContext(context)
        responses.applyContext(context)
    }

    enum class OverPullMode(private val factor: Float) {
        FOLLOW(1f),
        STOP(0f),
        FOLLOW_WITH_RESISTANCE(0.5f),
        ;

        /**
         * Displacement up to limit passes through unchanged, and only the excess is scaled. With a
         * limit of 100 and a delta of 140, FOLLOW gives 140, STOP gives 100 and
         * FOLLOW_WITH_RESISTANCE gives 120.
         */
        fun resist(deltaOnAxis: Float, limit: Float): Float {
            if (deltaOnAxis < limit) return deltaOnAxis
            val delta = deltaOnAxis - limit
            return limit + factor * delta
        }
    }

    companion object {
        private val releaseEasing: Easing = EasingFactory.instance.forName("EASE_OUT.CUBIC")
    }
}
