/*
 * Keeps a Message2 with a relative delay. For example, schedule(1000) with delay 200 returns a
 * ScheduledTask due at 1200.
 */
package app.scene.player

import app.trigger.Message2

class TaskTemplate(
    val task: Message2,
    private val delay: Long,
    val priority: Int,
    private val callback: ((Long, Int) -> Unit)? = null
) {
    var isCancelled = false

    fun schedule(time: Long): ScheduledTask {
        return ScheduledTask(task, delay + time, priority, callback)
    }
}
