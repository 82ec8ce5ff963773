/*
 * Recognises an upward swipe that starts near the bottom edge and reports it through
 * onBottomSwipeUpListener. onInterceptTouchEvent arms the gesture on ACTION_DOWN inside the bottom
 * strip and feeds later events to handleTouchEvent while still passing them to children.
 * onTouchEvent takes over when no child consumes the touch. Both paths share the velocity tracker
 * and the swiping flag, and each new down resets them.
 */
package io.vallavo.companion.view

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.ViewConfiguration
import android.widget.FrameLayout

import kotlin.math.roundToInt

class BottomSwipeFrameLayout(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs) {

    private val minFlingVelocity: Int
    private val bottomZoneHeight: Int
    private val swipeDistance: Int
    private var velocityTracker: VelocityTracker = VelocityTracker.obtain()
    private var swiping = false
    var onBottomSwipeUpListener: (() -> Unit)? = null

    init {
        val configuration = ViewConfiguration.get(context)
        minFlingVelocity = configuration.scaledMinimumFlingVelocity
        configuration.scaledOverflingDistance
        // Both sizes scale with screen density: at density 2 the strip is 60 px tall and the swipe
        // distance is 300 px.
        bottomZoneHeight = ((context.resources.displayMetrics.density) * 30).roundToInt()
        swipeDistance = ((context.resources.displayMetrics.density) * 150).roundToInt()
    }

    private fun handleTouchEvent(event: MotionEvent) {
        if (event.action == MotionEvent.ACTION_MOVE) {
            velocityTracker.addMovement(event)
            return
        }

        if (event.action == MotionEvent.ACTION_UP) {
            velocityTracker.addMovement(event)
            if (isSwipeUpGesture(event.y)) {
                onBottomSwipeUpListener?.invoke()
            }

            swiping = false
            return
        }

        if (event.action == MotionEvent.ACTION_CANCEL) {
            swiping = false
            return
        }
    }

    private fun isSwipeUpGesture(y: Float): Boolean {
        // Either the finger lifted far enough up or the flick was fast enough. With height 1000
        // and swipeDistance 300, lifting at y 700 or less counts regardless of speed.
        if (y <= (height - swipeDistance)) {
            return true
        }

        // Units of 1000 give pixels per second. Upward motion has a negative y velocity, so it
        // must reach at least the minimum fling speed in that direction.
        velocityTracker.computeCurrentVelocity(1000)
        return velocityTracker.yVelocity <= -minFlingVelocity
    }

    override fun onInterceptTouchEvent(event: MotionEvent?): Boolean {
        if (event == null) {
            return false
        }

        if (event.action == MotionEvent.ACTION_DOWN) {
            if (event.y >= (height - bottomZoneHeight)) {
                swiping = true
                velocityTracker.clear()
                velocityTracker.addMovement(event)
            } else {
                swiping = false
            }
        } else if (swiping) {
            handleTouchEvent(event)
        }
        return super.onInterceptTouchEvent(event)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event == null) {
            return false
        }

        // Claiming the down keeps the following moves and the up coming to this view.
        if (event.action == MotionEvent.ACTION_DOWN && swiping) {
            return true
        }

        if (!swiping) {
            return false
        }

        handleTouchEvent(event)
        return true
    }

}
