/*
 * Tracks each active pointer's position by pointer id for the touch hint view. Down events record
 * every pointer, moves update known ones in place, a lifted pointer is removed, and the final up
 * clears all. After each event the same live map is handed to TouchPointView, so the view holds
 * the tracker's current state.
 */
package io.vallavo.engine.play

import android.annotation.SuppressLint
import android.util.Log
import android.view.MotionEvent

class TouchPointTracker {
    @SuppressLint("UseSparseArrays")
    private val touchPoints: HashMap<Int, TouchPointInfo> = HashMap<Int, TouchPointInfo>()

    /**
     * Overwrites the entry for every pointer in the event, so a repeated id gets a fresh
     * TouchPointInfo.
     */
    private fun recordPointers(event: MotionEvent) {
        val pointerCount = event.pointerCount

        for (i in 0..<pointerCount) {
            this.touchPoints.put(
                event.getPointerId(i),
                TouchPointInfo(event.getX(i), event.getY(i))
            )
        }
    }

    fun onMotionEvent(me: MotionEvent, touchPointView: TouchPointView) {
        val maskedAction = me.action and MotionEvent.ACTION_MASK
        when (maskedAction) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                this.recordPointers(me)
            }

            MotionEvent.ACTION_MOVE -> {
                val pointerCount = me.pointerCount

                for (i in 0..<pointerCount) {
                    val id = me.getPointerId(i)
                    val pointInfo = touchPoints[id]
                    // A move for an id never seen on a down only logs a warning.
                    if (pointInfo != null) {
                        pointInfo.posX = me.getX(i)
                        pointInfo.posY = me.getY(i)
                    } else {
                        Log.w(TAG, "TouchPointInfo is null")
                    }
                }

                touchPointView.setPointerInfos(this.touchPoints)
                return
            }

            MotionEvent.ACTION_UP -> {
                touchPoints.clear()
            }

            // Only the pointer at actionIndex is removed; the others stay for the following moves.
            MotionEvent.ACTION_POINTER_UP -> {
                val pointerIndex = me.actionIndex
                val pointerId = me.getPointerId(pointerIndex)
                this.touchPoints.remove(pointerId)
            }
        }

        touchPointView.setPointerInfos(this.touchPoints)
    }

    companion object {
        private const val TAG = "e"
    }
}
