/*
 * Translates MotionEvents into TouchTracker pointer calls: down events add a pointer, moves update
 * every pointer, up events remove one, and ACTION_CANCEL calls cancel. velocity is one Point2
 * updated in place on each event.
 */
package io.vallavo.engine.event

import android.view.MotionEvent
import android.view.VelocityTracker
import app.input.touch.TouchTracker
import app.layout.Point2

/**
 * Feeds one gesture's MotionEvents into a TouchTracker, in scene units: view coordinates are
 * divided by scale. velocity is the pointer velocity in scene units per second.
 */
class TouchMotionEventWrapper(private val scale: Float) : TouchTracker() {
    private var velocityTracker: VelocityTracker? = VelocityTracker.obtain()
    override val velocity: Point2 = Point2()

    fun handleMotionEvent(event: MotionEvent, time: Long) {
        velocityTracker?.let {
            it.addMovement(event)
            // 1000 gives pixels per second, and dividing by scale gives scene units: 600 px/s at
            // scale 2 becomes 300.
            it.computeCurrentVelocity(1000)
            // For ACTION_MOVE actionIndex is 0, so velocity then follows the first pointer.
            val id = event.getPointerId(event.actionIndex)
            velocity.setXY(it.getXVelocity(id) / scale, it.getYVelocity(id) / scale)
        }
        val index = event.actionIndex
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN ->
                addPointer(event.getPointerId(index), event.getX(index) / scale, event.getY(index) / scale, time, event.getPressure(index))
            MotionEvent.ACTION_MOVE ->
                for (i in 0 until event.pointerCount) {
                    addMovement(event.getPointerId(i), event.getX(i) / scale, event.getY(i) / scale, time, event.getPressure(i))
                }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP ->
                removePointer(event.getPointerId(index), time)
            MotionEvent.ACTION_CANCEL -> cancel()
        }
    }

    /** Called once the gesture has ended; releases the velocity tracker. */
    override fun process() {
        // velocityTracker is null afterwards, so later events skip the velocity update and
        // velocity keeps its last value.
        velocityTracker?.recycle()
        velocityTracker = null
    }
}
