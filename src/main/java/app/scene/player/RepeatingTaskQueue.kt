/*
 * Schedules messages by time. addRepeatingTask stages a MessageSpec, and the next collectDueTasks
 * turns each staged spec that is not cancelled into a Schedule for that time. Schedules then stay
 * in pendingTasks across calls and are polled each call for ScheduledTasks until they are
 * exhausted or cancelled. cancelMatching marks both staged specs and live schedules.
 */
package app.scene.player

import app.trigger.Message2
import app.trigger.MessageSpec
import app.trigger.Schedule

class RepeatingTaskQueue {
    /**
     * Specs waiting for their first collectDueTasks; the list is emptied there, so each spec
     * yields at most one Schedule.
     */
    private val repeatingTasks = mutableListOf<MessageSpec>()
    /**
     * Schedules that can still produce tasks, kept across calls until exhausted or cancelled.
     */
    private val pendingTasks = mutableListOf<Schedule>()
    private val scheduledTasks = mutableListOf<ScheduledTask>()

    fun addRepeatingTask(repeatingTask: MessageSpec) {
        repeatingTasks.add(repeatingTask)
    }

    fun clear() {
        // scheduledTasks is left alone; it is rebuilt on the next collectDueTasks().
        repeatingTasks.clear()
        pendingTasks.clear()
    }

    fun collectDueTasks(time: Long): List<ScheduledTask> {
        // The same list is returned every call, so callers must use it before calling again.
        scheduledTasks.clear()

        // Create schedules for the repeating tasks
        pendingTasks.addAll(repeatingTasks.filter { !it.isCancelled }.map { it.createSchedule(time) })
        // Cancelled specs are dropped here too, without ever getting a Schedule.
        repeatingTasks.clear()

        val iter = pendingTasks.iterator()
        while (iter.hasNext()) {
            val schedule = iter.next()
            // Skip tasks that were cancelled
            if (schedule.isCancelled) {
                iter.remove()
            } else {
                // If the schedule reports isDue after a poll, the loop stops for this call and the
                // schedule stays to be polled again next time.
                var task: ScheduledTask?
                do {
                    // Polls until nothing comes back, the schedule is exhausted or it reports
                    // isDue.
                    task = schedule.poll(time)
                    if (task != null) scheduledTasks.add(task)
                    if (schedule.isExhausted) {
                        // Removed at most once, since the loop ends once the schedule is
                        // exhausted.
                        iter.remove()
                    }
                } while (task != null && !schedule.isExhausted && !schedule.isDue)
            }
        }

        return scheduledTasks
    }

    fun cancelMatching(predicate: (Message2, Int) -> Boolean) {
        // Only marks tasks; they are removed on the next collectDueTasks().
        for (schedule in pendingTasks) {
            if (predicate.invoke(schedule.message, schedule.priority)) {
                schedule.isCancelled = true
            }
        }

        for (scheduledTask in repeatingTasks) {
            if (predicate.invoke(scheduledTask.message, scheduledTask.priority)) {
                scheduledTask.isCancelled = true
            }
        }
    }
}
