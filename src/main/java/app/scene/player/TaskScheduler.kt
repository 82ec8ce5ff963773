/*
 * Holds one-shot tasks: added templates become scheduled tasks on the next collectDue, which
 * returns those whose start time has come. Cancelling only sets a flag, and collection removes
 * flagged entries.
 */
package app.scene.player

import app.trigger.Message2

internal class TaskScheduler {
  private val tasks = mutableListOf<TaskTemplate>()
  private val timedTasks = mutableListOf<ScheduledTask>()
  private val dueTasks = mutableListOf<ScheduledTask>()

  fun addTask(schedule: TaskTemplate) {
    tasks.add(schedule)
  }

  fun clear() {
    timedTasks.clear()
    tasks.clear()
  }

  /**
   * Returns a reused list that the next call clears, so callers must finish with it first.
   */
  fun collectDue(now: Long): List<ScheduledTask> {
    dueTasks.clear()
    (tasks.filterNot { it.isCancelled }.map { it.schedule(now) }).let(timedTasks::addAll)
    tasks.clear()

    val readyTasks = timedTasks.iterator()
    while (readyTasks.hasNext()) {
      val t = readyTasks.next()
      if (t.isCancelled) {
        readyTasks.remove()
      } else if (t.startTime <= now) {
        // tasks past their timeout are dropped without being dispatched
        if (t.task.timeout == null || now <= t.startTime + t.task.timeout!!) {
          t.task.durationMs
          dueTasks.add(t)
        }
        // Due entries leave the list whether they run or are dropped; with start 100 and timeout
        // 50, a task runs at 150 but is discarded at 160.
        readyTasks.remove()
      }
    }
    return dueTasks
  }

  fun markMatching(predicate: (Message2, Int) -> Boolean) {
    tasks.forEach { if (predicate(it.task, it.priority)) it.isCancelled = true }
    timedTasks.forEach { if (predicate(it.task, it.priority)) it.isCancelled = true }
  }
}
