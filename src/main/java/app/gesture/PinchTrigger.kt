package app.gesture

import app.expression.ast.TriggerObserver
import app.input.touch.TouchTracker
import app.interaction.behavior.ResponseList
import app.interaction.behavior.ScaleBehavior
import app.layer.Layer
import app.model.enums.PointerGesture
import app.model.enums.TriggerType

/**
 * Recognizes two‑finger pinch / zoom.
 */
class PinchTrigger(
    ctx: TriggerObserver,
    layer: Layer,
    responses: ResponseList
) : TouchGesture(TriggerType.PINCH, ctx, layer, responses) {

    /**
     * NONE has no pinch. DETECTING_MOVE means the baseline is stored but there has been no move
     * yet. IN_PROGRESS means a drag is running.
     */
    private enum class PinchState { NONE, DETECTING_MOVE, IN_PROGRESS }

    private var pinchState = PinchState.NONE

    private var initialSpan: Float? = null
    private var fingerCount: Int? = null

    init {
        state.mainAttributeName = "spanDelta"
        state.setAxisNames("currentX", "currentY")
    }

    private fun resetSpan() {
        initialSpan = null
        fingerCount = null
    }

    private fun onCancel(s1: TouchTracker) {
        val s = pinchState
        if (s == PinchState.IN_PROGRESS) {
            endDrag(s1.timestamp)
        }
        if (s != PinchState.NONE) {
            pinchState = PinchState.NONE

            currentSession?.onTriggerReleased(this, s1.timestamp)
            resetSpan()
        }
    }

    private fun onPointerDown(s1: TouchTracker) {
        // Any pointer change ends a running drag, then detection restarts against the new pointer
        // count.
        if (pinchState == PinchState.IN_PROGRESS) {
            endDrag(s1.timestamp)
        }

        if (s1.pointerCount >= 2) {
            if (startPinch(s1)) {
                pinchState = PinchState.DETECTING_MOVE
            } else {
                pinchState = PinchState.NONE

                currentSession?.onTriggerReleased(this, s1.timestamp)

                resetSpan()
            }
        } else {
            if (pinchState != PinchState.NONE) {
                pinchState = PinchState.NONE
                currentSession?.onTriggerReleased(this, s1.timestamp)
                resetSpan()
            }
        }
    }

    private fun onPointerMove(s1: TouchTracker) {
        if (pinchState == PinchState.DETECTING_MOVE) {
            if (updatePinch(s1)) {
                pinchState = PinchState.IN_PROGRESS
                // The drag begins before its first update, only on the first move after
                // detection.
                beginDrag(s1.timestamp)
                updateDrag(s1.timestamp)
            }
        } else if (pinchState == PinchState.IN_PROGRESS) {
            updatePinch(s1)
            updateDrag(s1.timestamp)
        }
    }

    private fun startPinch(s1: TouchTracker): Boolean {
        val d1 = s1.span

        // The tracker's span is used directly. A span of zero or less refuses to start, which also
        // keeps the ratio in `updatePinch` from dividing by zero.
        if (d1 > 0f) {
            val currentX = s1.centroid!!.x
            val currentY = s1.centroid!!.y
            initialSpan = s1.span
            // Stores the pointer count. Updates are accepted only while the count stays the same.
            fingerCount = s1.pointerCount

            // 초기 상태 저장
            state.putValue("initialX", currentX)
            state.putValue("initialY", currentY)
            state.putValue("initialSpan", initialSpan!!)

            // 현재 값
            state.putValue("currentX", currentX)
            state.putValue("currentY", currentY)
            state.putValue("currentSpan", initialSpan!!)

            // 초기값이므로 변화 없음
            state.putValue("spanDelta", 0f)
            state.putValue("scaleRatio", 1f)
            state.putValue("scaleRatioDelta", 0f)

            return true
        }

        return false
    }

    private fun updatePinch(s1: TouchTracker): Boolean {
        // A change in pointer count stops updates until the next down or up rebuilds the baseline.
        if (initialSpan != null && fingerCount != null && s1.pointerCount == fingerCount) {
            val d1 = s1.span
            val currentX = s1.centroid!!.x
            val currentY = s1.centroid!!.y

            // 현재 값 저장
            state.putValue("currentX", currentX)
            state.putValue("currentY", currentY)
            state.putValue("currentSpan", d1)

            val spanDelta = d1 - initialSpan!!
            state.putValue("spanDelta", spanDelta)  // 변화량

            // Example: initial span 200, current 300 gives spanDelta 100, scaleRatio 1.5,
            // scaleRatioDelta 0.5.
            val scaleRatio = d1 / initialSpan!!  // 전체 크기 대비 비율
            state.putValue("scaleRatio", scaleRatio)

            val scaleRatioDelta = (d1 / initialSpan!!) - 1  // 비율 변화량
            state.putValue("scaleRatioDelta", scaleRatioDelta)

            return true
        }

        return false
    }

    fun isPinchable(): Boolean {
        // Pinchable only with exactly one response that is an enabled ScaleBehavior on this same
        // layer instance.
        if (listeners.responses.size == 1) {
            listeners.responses[0].let {
                if (it is ScaleBehavior) {
                    if (it.layer === layer && it.isEnabled()) {
                        return true
                    }
                }
            }
        }

        return false
    }

    /* --- bookkeeping --- */

    override fun reset() {
        pinchState = PinchState.NONE
    }

    override val descriptor get() = PointerGesture.PINCH

    /* --- event pump --- */

    override fun handle(event: TouchTracker) {
        when (event.phase) {
            TouchTracker.Phase.DOWN -> {
                // Span tracking is switched on only when a pointer goes down.
                event.enableSpanTracking()
                onPointerDown(event)
            }

            TouchTracker.Phase.UP -> {
                // An up is treated like a down. With two or more pointers remaining, a fresh
                // baseline is taken, otherwise the trigger releases.
                onPointerDown(event)
            }

            TouchTracker.Phase.MOVE -> onPointerMove(event)
            TouchTracker.Phase.CANCEL -> onCancel(event)
            else -> {}
        }
    }
}
