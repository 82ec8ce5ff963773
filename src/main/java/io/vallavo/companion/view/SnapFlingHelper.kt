/*
 * Makes a horizontally scrolling RecyclerView come to rest with a child aligned to its edge.
 * Flings are intercepted: a Scroller with a decelerating interpolator estimates how far the fling
 * would travel, and calculateTargetOffset rounds that distance to a step of the child spacing,
 * measured from the first visible child. The list then smooth-scrolls by the result. After any
 * scroll that actually moved and then went idle, snapToNearestChild scrolls the closest child into
 * line. The measurements assume evenly spaced children and a LinearLayoutManager.
 */
package io.vallavo.companion.view

import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.Scroller
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.OrientationHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Uses OnFlingListener to detect fling event
 * to implement snap effect for a horizontal RecyclerView.
 */
class SnapFlingHelper(private val recyclerView: RecyclerView) {

    private val scroller = Scroller(recyclerView.context, DecelerateInterpolator())

    private val horizontalHelper by lazy {
        OrientationHelper.createHorizontalHelper(recyclerView.layoutManager)
    }

    private val scrollListener = object : RecyclerView.OnScrollListener() {
        // Set only by real movement, so an idle state reached without any motion does not trigger
        // a snap.
        private var hasScrolled = false
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            if (newState == RecyclerView.SCROLL_STATE_IDLE && hasScrolled) {
                hasScrolled = false
                snapToNearestChild()
            }
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            if (dx != 0 || dy != 0) {
                hasScrolled = true
            }
        }
    }

    init {
        recyclerView.addOnScrollListener(scrollListener)
        // Returning true consumes the fling so RecyclerView does not run its own. False comes back
        // when there are no children to measure, and the default fling then proceeds.
        recyclerView.onFlingListener = object : RecyclerView.OnFlingListener() {
            override fun onFling(velocityX: Int, velocityY: Int): Boolean {
                return flingBy(velocityX)
            }
        }
    }

    private fun calculateTargetOffset(distance: Int): Int? = getChildSpacing()?.let { spacing ->
        findFirstChildOffset()?.let { firstOffset ->
            val alignDistance = (distance - firstOffset) % spacing
            val finalDistance = when {
                alignDistance.toFloat() / spacing < 0.5f ->
                    distance - alignDistance
                else ->
                    distance + spacing - alignDistance
            }
            when {
                // Keeps the rounded result from reversing the fling direction. A positive fling
                // that rounded below zero is pushed up one spacing. A negative fling that rounded
                // above zero falls back to distance - alignDistance.
                distance > 0 && finalDistance < 0 ->
                    distance + spacing - alignDistance
                distance < 0 && finalDistance > 0 ->
                    distance - alignDistance
                else ->
                    finalDistance
            }
        }
    }

    private fun estimateFlingDistance(velocityX: Int, velocityY: Int): Int {
        // The Scroller serves only as a calculator here: it starts at the origin with unbounded
        // limits, and finalX is where the fling would stop.
        scroller.fling(
                0, 0,
                velocityX, velocityY,
                Int.MIN_VALUE, Int.MAX_VALUE,
                Int.MIN_VALUE, Int.MAX_VALUE
        )
        return scroller.finalX
    }

    /**
     * Finds offset of first child
     */
    private fun findFirstChildOffset(): Int? = recyclerView.layoutManager?.let { lm ->
        val childCount = lm.childCount
        for (i in 0 until childCount) {
            val child = lm.getChildAt(i)
            if (child != null) {
                // Returns at the first non-null child. The value is its decorated start relative
                // to the padded start edge, negative when the child is partly scrolled off.
                return horizontalHelper.getDecoratedStart(child) - horizontalHelper.startAfterPadding
            }
        }
        null
    }

    /**
     * Finds spacing between two children
     */
    private fun getChildSpacing(): Int? = recyclerView.layoutManager?.let { lm ->
        var firstChild: View? = null
        // The spacing is the first nonzero difference in decorated start between children. If all
        // are equal, it falls back to the first child's decorated end minus its start, and it is null when there are no
        // children.
        var firstChildOffset: Int? = null
        val childCount = lm.childCount
        for (i in 0 until childCount) {
            val child = lm.getChildAt(i) ?: continue
            if (firstChildOffset == null) {
                firstChild = child
                firstChildOffset = horizontalHelper.getDecoratedStart(child)
            } else {
                val childOffset = horizontalHelper.getDecoratedStart(child)
                if (childOffset != firstChildOffset) {
                    // The absolute value keeps the spacing positive whatever order the children
                    // are in.
                    return Math.abs(firstChildOffset - childOffset)
                }
            }
        }

        firstChild?.let {
            horizontalHelper.getDecoratedEnd(it) - horizontalHelper.getDecoratedStart(it)
        }
    }

    /**
     * Calculates horizontal distance to each child
     */
    private fun calculateChildDistance(child: View, horizontalHelper: OrientationHelper): Int {
        val linearLayoutManager = horizontalHelper.layoutManager as LinearLayoutManager
        // The last item is measured from its end to the padded end edge, so the list settles flush
        // at its end instead of pulling the last child to the start.
        return if (linearLayoutManager.getPosition(child) == linearLayoutManager.itemCount - 1) {
            horizontalHelper.getDecoratedEnd(child) - horizontalHelper.endAfterPadding
        } else {
            horizontalHelper.getDecoratedStart(child) - horizontalHelper.startAfterPadding
        }
    }

    /**
     * Snap to nearest child
     */
    private fun snapToNearestChild() {
        recyclerView.layoutManager?.let { lm ->
            if (lm.itemCount == 0) return
            var minDistance: Int? = null
            val childCount = lm.childCount
            for (i in 0 until childCount) {
                val child = lm.getChildAt(i) ?: continue
                val distance = calculateChildDistance(child, horizontalHelper)
                // The smallest absolute distance wins. Because the comparison is strict, the
                // earlier child is kept on a tie.
                if (minDistance == null || Math.abs(distance) < Math.abs(minDistance)) {
                    minDistance = distance
                }
            }
            minDistance?.let { recyclerView.smoothScrollBy(it, 0) }
        }
    }

    private fun flingBy(velocityX: Int): Boolean {
        val estimatedFlingDistance = estimateFlingDistance(velocityX, 0)
        return calculateTargetOffset(estimatedFlingDistance)?.let { targetOffset ->
            recyclerView.smoothScrollBy(targetOffset, 0)
            true
        } ?: false
    }
}
