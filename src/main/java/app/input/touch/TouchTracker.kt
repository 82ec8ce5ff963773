/*
 * Keeps the state of one multi-pointer touch gesture. Each add, move or remove call records the
 * phase, the acting pointer and the timestamp, updates that pointer's position and pressure, then
 * recomputes the shared centroid, the mean pressure and, once enabled, the span. Pointer order
 * follows the first addPointer call for each id, and getPointerId indexes into that order. Moves
 * update the stored Point2 objects in place, so a reference from getPoint or centroid shows later
 * changes.
 */
package app.input.touch

import app.layout.Point2
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Subclasses supply process() and velocity; this class keeps per-pointer positions,
 * pressures and their averages.
 */
abstract class TouchTracker 
{
    enum class Phase {
        DOWN,
        UP,
        MOVE,
        CANCEL
    }

    // Null until the first event. Each event method overwrites it, and cancel() sets CANCEL
    // without clearing any pointers.
    var phase: Phase? = null
        private set
    private var activePointerId: Int = 0
    var timestamp: Long = 0
        private set

    private var spanTracking: Boolean = false
    var span: Float = 0f
        private set
    var pressure: Float = 0f
        private set
    private var points: MutableMap<Int, Point2> = mutableMapOf()
    private var pressures: MutableMap<Int, Float> = mutableMapOf()
    private var pointerIds: MutableList<Int> = mutableListOf()
    private val centroidPoint: Point2 = Point2()

    val pointerCount: Int get() = pointerIds.size
    fun getPointerId(index: Int): Int = pointerIds[index]
    fun getPoint(pointerId: Int): Point2? = points[pointerId]
    // The same Point2 instance is returned each time and rewritten on every update. With no
    // pointers it reads null, although the last coordinates stay stored.
    val centroid: Point2? get() = if (pointerIds.isEmpty()) null else centroidPoint
    val isCanceled: Boolean get() = phase == Phase.CANCEL
    // True only after the last pointer lifts. An UP that leaves other pointers down does not count
    // as a release.
    val isReleased: Boolean get() = phase == Phase.UP && pointerCount == 0
    fun hasPoint(pointerId: Int): Boolean = getPoint(pointerId) != null
    fun cancel()
    {
        phase = Phase.CANCEL
    }

    fun enableSpanTracking()
    {
        if (!spanTracking)
        {
            spanTracking = true
            // Compute now so span reflects the current pointers instead of staying at its last
            // value until the next update.
            updateSpan()
        }
    }

    open fun addPointer(
        pointerId: Int,
        x: Float,
        y: Float,
        timestamp: Long,
        pressure: Float = 0f,
    )
    {
        val first = pointerIds.isEmpty()
        this.phase = Phase.DOWN
        this.activePointerId = pointerId
        this.timestamp = timestamp
        // Re-adding a known id keeps its place in the order but replaces its point and pressure.
        if (!pointerIds.contains(activePointerId)) {
            pointerIds.add(activePointerId)
        }
        points[activePointerId] = Point2(x, y)
        pressures[activePointerId] = pressure
        updateCentroid()
    }

    open fun addMovement(
        pointerId: Int,
        x: Float,
        y: Float,
        timestamp: Long,
        pressure: Float = 0f,
    )
    {
        this.phase = Phase.MOVE
        this.activePointerId = pointerId
        this.timestamp = timestamp
        // A move for an id that was never added leaves all positions unchanged. Its pressure is
        // still stored, but it is not averaged, because updateCentroid walks only pointerIds.
        points[pointerId]?.let {
            it.x = x
            it.y = y
        }
        pressures[pointerId] = pressure
        updateCentroid()
    }

    open fun removePointer(pointerId: Int, timestamp: Long) {
        this.phase = Phase.UP
        this.activePointerId = pointerId
        this.timestamp = timestamp
        // The pressures entry for the id is kept, but it no longer counts once the id leaves
        // pointerIds.
        points.remove(pointerId)
        pointerIds.remove(pointerId)
        updateCentroid()
    }

    abstract fun process()

    protected open fun updateCentroid() 
    {
        var sumX = 0f
        var sumY = 0f
        var sumP = 0f
        var count = 0
        for (id in pointerIds) 
        {
            val point = points[id] ?: continue
            sumX += point.x
            sumY += point.y
            count++;
            // Two pointers with pressures 0.4 and 0.8 give a pressure of 0.6.
            sumP += pressures[id] ?: 0f
        }

        // With no pointers, centroid, pressure and span keep their last values.
        if (count > 0) 
        {
            centroidPoint.x = sumX / count
            centroidPoint.y = sumY / count
            pressure = sumP / count
            if (spanTracking) updateSpan()
        }
    }

    // Measures spread: mean absolute offset from the centroid, doubled. Points at x=0 and x=10 on
    // one row give divX=5 and span=10. One pointer always gives 0.
    private fun updateSpan() 
    {
        if (pointerCount == 0) return
        var sumDx = 0f
        var sumDy = 0f
        for (id in pointerIds) 
        {
            val point = points[id] ?: continue
            sumDx += abs(point.x - centroidPoint.x)
            sumDy += abs(point.y - centroidPoint.y)
        }

        // Dividing by pointerCount equals the loop's own count when every listed id has a point. A
        // diagonal example: points (0,0) and (6,8) give centroid (3,4), divX 3 and divY 4, so span
        // = sqrt(36+64) = 10.
        val divX = sumDx / pointerCount
        val divY = sumDy / pointerCount
        val sensitivity = 2.0f
        span = sqrt((divX * sensitivity) * (divX * sensitivity)
                   + (divY * sensitivity) * (divY * sensitivity))
    }

    abstract val velocity: Point2
}
