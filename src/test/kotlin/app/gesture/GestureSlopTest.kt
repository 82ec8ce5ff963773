/*
 * Drives TapDetector and DragTracker with a TouchTracker subclass whose velocity is fixed and
 * whose process does nothing. Only the pointer positions and timestamps fed in through addPointer,
 * addMovement and removePointer matter. The detector or tracker is called after every single touch
 * change, so it sees each step in order.
 */
package app.gesture

import app.input.touch.TouchTracker
import app.layout.Point2
import app.model.enums.Axis
import app.model.enums.PanDirection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class GestureSlopTest {
    private class Touches : TouchTracker() {
        override val velocity = Point2()
        override fun process() {}
    }

    /**
     * Records each callback with its timestamp, so the order and timing of fires and cancels can
     * be compared as one list of strings.
     */
    private class TapEvents : TapDetector.Listener {
        val events = mutableListOf<String>()
        override fun onFire(time: Long) { events += "fire@$time" }
        override fun onCancel(time: Long) { events += "cancel@$time" }
    }

    @Test
    fun tapFiresOnlyWhileTheFingerStaysWithinTheSlop() {
        val taps = TapEvents()
        val detector = TapDetector(taps)
        val touch = Touches()

        // Default slop is 8 units: a wobble of (5, 5) is still a tap.
        touch.addPointer(0, 100f, 100f, 0L); detector.dispatch(touch)
        // The offset (5, 5) stays inside the slop of 8 whether it is measured per axis or as a
        // distance of about 7.07.
        touch.addMovement(0, 105f, 105f, 10L); detector.dispatch(touch)
        touch.removePointer(0, 20L); detector.dispatch(touch)

        // A move of 10 cancels once; the release then fires nothing.
        touch.addPointer(0, 100f, 100f, 100L); detector.dispatch(touch)
        touch.addMovement(0, 110f, 100f, 110L); detector.dispatch(touch)
        // This second move, still past the slop, must not cancel again; the expected list holds
        // one cancel, at 110.
        touch.addMovement(0, 120f, 100f, 120L); detector.dispatch(touch)
        touch.removePointer(0, 130L); detector.dispatch(touch)

        assertEquals(listOf("fire@20", "cancel@110"), taps.events)
    }

    @Test
    fun dragStartsPastTenUnitsOnTheUnlockedAxisOnly() {
        val starts = mutableListOf<Long>()
        val tracker = DragTracker(object : DragTracker.Listener {
            override fun onDragStart(timestamp: Long, dx: Float, dy: Float) { starts += timestamp }
            // shouldDrag answers false, yet onDragStart still fires below, so the start here does
            // not depend on it.
            override fun shouldDrag(timestamp: Long) = false
            override fun onDragEnd(timestamp: Long) {}
            override fun onDragMove(timestamp: Long) {}
        })
        tracker.setAxisLock(PanDirection.HORIZONTAL)
        val touch = Touches()

        touch.addPointer(0, 0f, 0f, 0L); tracker.onEvent(touch)
        // Under the horizontal lock the 40 in y does not count, and 5 in x is still short of the
        // threshold.
        touch.addMovement(0, 5f, 40f, 10L); tracker.onEvent(touch)
        assertTrue(starts.isEmpty())
        touch.addMovement(0, 11f, 40f, 20L); tracker.onEvent(touch)

        assertEquals(listOf(20L), starts)
        // The delta is measured from the first touch at 0, so it is the full 11.
        assertEquals(11f, tracker.deltaOn(Axis.X), 0f)
    }
}
