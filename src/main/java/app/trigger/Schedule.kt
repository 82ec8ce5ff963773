/*
 * Decides when a message is due and turns each due time into a ScheduledTask. Callers poll with
 * the current time. When now has reached nextTime, poll emits a task unless the delivery is later
 * than the message's timeout. Either way, advance then moves nextTime on by the message duration
 * plus the interval. A null repeat count repeats forever, and a positive count n allows n
 * deliveries, including skipped ones.
 */
package app.trigger

import app.expression.ast.Expression
import app.scene.player.ScheduledTask
import io.vallavo.core.utils.Interpolations

class Schedule(
    val message: Message2,
    startTime: Long,
    private val interval: Expression,
    private val repeatCount: Int?,
    val priority: Int,
    private val callback: ((Long, Int) -> Unit)?
) {
    var isCancelled = false
    private var nextDelay: Long = 0
    private var lastTime: Long = -1
    private var nextTime: Long
    private var remaining = 0

    init {
        if (this.repeatCount == null) {
            nextTime = startTime
        } else if (this.repeatCount > 0) {
            nextTime = startTime
            remaining = this.repeatCount - 1
        } else {
            // A count of zero or below is never due: nextTime stays at Long.MAX_VALUE and
            // remaining stays 0, so isExhausted is true from the start.
            nextTime = Long.Companion.MAX_VALUE
        }
    }

    val isDue: Boolean
        get() = this.nextDelay <= 0

    val isExhausted: Boolean
        get() = this.remaining == 0 && this.nextTime == Long.Companion.MAX_VALUE

    fun poll(now: Long): ScheduledTask? {
        // A repeat poll at the same instant after a non-positive delay returns null, so a zero
        // interval yields at most one task per timestamp.
        if (now == this.lastTime && this.nextDelay <= 0) {
            return null
        }
        this.lastTime = now
        var task: ScheduledTask? = null
        if (now >= this.nextTime) {
            val timeout: Int? = this.message.timeout
            // A delivery later than the message's timeout is skipped
            if (timeout == null || now <= this.nextTime + timeout) {
                task = ScheduledTask(this.message, this.nextTime, this.priority, this.callback)
            }
            advance(now)
        }
        return task
    }

    private fun advance(currentTime: Long) {
        // The delay counts from the previous scheduled time, not from now; for example, duration
        // 200 plus an interval of 300 sets nextTime 500 later.
        this.nextDelay = this.message.durationMs + Interpolations.toMillis(this.interval, 100L)
        if (this.repeatCount == null) {
            // For an endless schedule, a non-positive delay restarts from the current time instead
            // of adding zero or going backwards.
            if (this.nextDelay <= 0) {
                this.nextTime = currentTime
            } else {
                this.nextTime += this.nextDelay
            }
        } else if (this.remaining > 0) {
            this.remaining--
            this.nextTime += this.nextDelay
        } else {
            this.nextTime = Long.Companion.MAX_VALUE
        }
    }
}
