/*
 * Queues messages and runs them through a TaskRunner when dispatch is called with the current
 * time. One-shot posts go to one TaskScheduler, repeating posts go to a RepeatingTaskQueue, and
 * deferred posts go to a second TaskScheduler. All three share one id counter. Cancel calls only
 * flag matching entries, so later dispatches skip them.
 */
package app.scene.player

import app.layout.RepeatSpec
import app.trigger.Message2
import app.trigger.MessageSpec
import app.variables.Variable
import io.vallavo.core.utils.DeviceUtils
import kotlin.math.roundToInt

class MessageScheduler(private val runner: TaskRunner) {

  private val timedQueue = RepeatingTaskQueue()
  private val queue = TaskScheduler()
  private val deferredQueue = TaskScheduler()
  /**
   * Last id handed out; the first post returns 1.
   */
  private var counter = 0
  private val due = mutableListOf<ScheduledTask>()

  fun dispatch(now: Long) {
    due.clear()
    timedQueue.collectDueTasks(now).forEach { due.add(it) }
    queue.collectDue(now).forEach { due.add(it) }

    // order by start time, keeping collection order for equal start times
    due.forEachIndexed { index, it -> it.nextTime = it.startTime * 1000 + index }
    due.sortBy { it.nextTime }
    due.forEach {
      runner.run(it.task, now)
      it.callback?.invoke(now, it.priority)
    }

    // Deferred tasks are checked against the device clock rather than now, yet they run with now.
    deferredQueue.collectDue(DeviceUtils.getTimeMillis())
        .forEach { runner.run(it.task, now) }
  }

  fun cancelMessage(message: Message2) {
    queue.markMatching { msg, _ -> msg === message }
    timedQueue.cancelMatching { msg, p -> msg === message }
  }

  fun cancelLayer(layerId: String, priority: Int) {
    // Only entries posted with a lower priority than the given one are cancelled.
    queue.markMatching { msg, p -> msg.matchesLayer(layerId) && p < priority }
    timedQueue.cancelMatching { msg, p -> msg.matchesLayer(layerId) && p < priority }
  }

  fun cancelVariable(variable: Variable<*>, priority: Int) {
    queue.markMatching { msg, p -> msg.matchesVariable(variable) && p < priority }
    timedQueue.cancelMatching { msg, p -> msg.matchesVariable(variable) && p < priority }
  }

  fun cancelDeferred(message: Message2) {
    deferredQueue.markMatching { msg, _ -> msg === message }
  }

  fun clearAll() {
    queue.clear()
    timedQueue.clear()
    deferredQueue.clear()
  }

  fun postDeferred(message: Message2, delayMs: Int): Int {
    return (++counter).also {
      deferredQueue.addTask(TaskTemplate(message, delayMs.toLong(), it))
    }
  }

  fun post(
      message: Message2,
      repeat: RepeatSpec?,
      delayMs: Long,
      callback: ((Long, Int) -> Unit)? = null,
  ): Int {
    return (++counter).also {
      if (repeat != null) {
        // Auto-reverse sets no limit; otherwise the count is rounded, so 2.6 becomes 3, and a null
        // evaluation becomes 0.
        val repeatUntil = if (repeat.autoReverse) null else repeat.repeatCount.evaluateNumber()?.roundToInt() ?: 0

        timedQueue.addRepeatingTask(
            MessageSpec(
                message,
                delayMs,
                repeat.interval,
                repeatUntil,
                it,
                callback,
            ))
      } else {
        queue.addTask(TaskTemplate(message, delayMs, it, callback))
      }
    }
  }

  fun interface TaskRunner {
    fun run(message: Message2, time: Long)
  }
}
