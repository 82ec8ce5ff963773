/*
 * A template for a Schedule; createSchedule adds the current time to the stored start offset, so
 * start 500 at now 1000 gives a first delivery at 1500.
 */
package app.trigger

import app.expression.ast.Expression

class MessageSpec(
    val message: Message2,
    private val startTime: Long,
    private val interval: Expression,
    private val repeatCount: Int?,
    val priority: Int,
    private val callback: ((Long, Int) -> Unit)?
) {

    var isCancelled: Boolean = false

    fun createSchedule(nowMs: Long): Schedule {
        return Schedule(
            this.message, startTime + nowMs, this.interval, this.repeatCount,
            this.priority, this.callback
        )
    }
}
