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
     * yet. IN_PROGRESS means a hold is running.
     */
    private enum class PinchState { NONE, DETECTING_MOVE, IN_PROGRESS }

    private var state = PinchState.NONE

    private var initialSpan: Float? = null
    private var pointerId: Int? = null

    init {
        valueTracker.setMainAttributeName("spanDelta")
        valueTracker.setAxisNames("currentX", "currentY")
    }

    private fun resetSpan() {
        initialSpan = null
        pointerId = null
    }

    private fun onCancel(s1: TouchTracker) {
        val s = state
        if (s == PinchState.IN_PROGRESS) {
            endHold(s1.timestamp)
        } else if (s != PinchState.NONE) {
            state = PinchState.NONE

            getSession()?.onTriggerReleased(this, s1.timestamp)
            resetSpan()
        }
    }

    private fun onPointerDown(s1: TouchTracker) {
        // Any pointer change ends a running hold, then detection restarts against the new pointer
        // count.
        if (state == PinchState.IN_PROGRESS) {
            endHold(s1.timestamp)
        }

        if (s1.pointerCount >= 2) {
            if (startPinch(s1)) {
                state = PinchState.DETECTING_MOVE
            } else {
                state = PinchState.NONE

                getSession()?.onTriggerReleased(this, s1.timestamp)

                resetSpan()
            }
        } else {
            if (state != PinchState.NONE) {
                state = PinchState.NONE
                getSession()?.onTriggerReleased(this, s1.timestamp)
                resetSpan()
            }
        }
    }

    private fun onPointerMove(s1: TouchTracker) {
        if (state == PinchState.DETECTING_MOVE) {
            if (updatePinch(s1)) {
                state = PinchState.IN_PROGRESS
                // The gesture is released before the hold starts, only on the first move after
                // detection.
                releaseGesture(s1.timestamp)
                startHold(s1.timestamp)
            }
        } else if (state == PinchState.IN_PROGRESS) {
            updatePinch(s1)
            startHold(s1.timestamp)
        }
    }

    private fun startPinch(s1: TouchTracker): Boolean {
        val d1 = s1.speed

        // The speed value is used as the span. A span of zero or less refuses to start, which also
        // keeps the ratio in `updatePinch` from dividing by zero.
        if (d1 > 0f) {
            val currentX = s1.centroid!!.x
            val currentY = s1.centroid!!.y
            initialSpan = s1.speed
            // Stores the pointer count. Updates are accepted only while the count stays the same.
            pointerId = s1.pointerCount

            // 초기 상태 저장
            valueTracker.putValue("initialX", currentX)
            valueTracker.putValue("initialY", currentY)
            valueTracker.putValue("initialSpan", initialSpan!!)

            // 현재 값
            valueTracker.putValue("currentX", currentX)
            valueTracker.putValue("currentY", currentY)
            valueTracker.putValue("currentSpan", initialSpan!!)

            // 초기값이므로 변화 없음
            valueTracker.putValue("spanDelta", 0f)
            valueTracker.putValue("scaleRatio", 1f)
            valueTracker.putValue("scaleRatioDelta", 0f)

            return true
        }

        return false
    }

    private fun updatePinch(s1: TouchTracker): Boolean {
        // A change in pointer count stops updates until the next down or up rebuilds the baseline.
        if (initialSpan != null && pointerId != null && s1.pointerCount == pointerId) {
            val d1 = s1.speed
            val currentX = s1.centroid!!.x
            val currentY = s1.centroid!!.y

            // 현재 값 저장
            valueTracker.putValue("currentX", currentX)
            valueTracker.putValue("currentY", currentY)
            valueTracker.putValue("currentSpan", d1)

            val spanDelta = d1 - initialSpan!!
            valueTracker.putValue("spanDelta", spanDelta)  // 변화량

            // Example: initial span 200, current 300 gives spanDelta 100, scaleRatio 1.5,
            // scaleRatioDelta 0.5.
            val scaleRatio = d1 / initialSpan!!  // 전체 크기 대비 비율
            valueTracker.putValue("scaleRatio", scaleRatio)

            val scaleRatioDelta = (d1 / initialSpan!!) - 1  // 비율 변화량
            valueTracker.putValue("scaleRatioDelta", scaleRatioDelta)

            return true
        }

        return false
    }

    fun isPinchable(): Boolean {
        // Pinchable only with exactly one response that is an enabled ScaleBehavior on this same
        // layer instance.
        if (listeners.getResponses().size == 1) {
            listeners.getResponses()[0].let {
                if (it is ScaleBehavior) {
                    if (it.getLayer() === layer && it.isEnabled()) {
                        return true
                    }
                }
            }
        }

        return false
    }

    /* --- bookkeeping --- */

    override fun reset() {
        state = PinchState.NONE
    }

    override fun getDescriptor() = PointerGesture.PINCH

    /* --- event pump --- */

    override fun handle(event: TouchTracker) {
        when (event.phase) {
            TouchTracker.Phase.DOWN -> {
                // Speed tracking is switched on only when a pointer goes down.
                event.enableSpeedTracking()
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
