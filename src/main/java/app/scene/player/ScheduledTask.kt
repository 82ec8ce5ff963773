/*
 * Holds a Message2 due at startTime; nextTime starts equal and can be reassigned.
 */
package app.scene.player

import app.trigger.Message2

class ScheduledTask(
    val task: Message2,
    val startTime: Long,
    val priority: Int,
    val callback: ((Long, Int) -> Unit)?
) {
    var isCancelled = false
    var nextTime: Long = startTime
}
