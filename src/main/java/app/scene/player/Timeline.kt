/*
 * Tracks play time, which grows by wall-clock time scaled by speed while not paused. It also tells
 * observers about pause, resume and speed changes. Callers poll advance to update and read
 * elapsed.
 */
package app.scene.player

import io.vallavo.core.utils.DeviceUtils
import kotlin.math.round

class Timeline {
  var elapsed: Long = 0L
    private set

  private var paused = false
  private var speed: Double = 1.0
  private val observers = mutableSetOf<Observer>()
  /**
   * Set at construction, so the first advance counts the time since then.
   */
  private var lastTick: Long

  init {
    lastTick = DeviceUtils.getTimeMillis()
  }

  val currentSpeed: Double
    get() = speed

  fun addObserver(observer: Observer) {
    observers.add(observer)
  }

  fun removeObserver(observer: Observer) {
    observers.remove(observer)
  }

  fun pause() {
    paused = true
    observers.forEach { it.onPause() }
  }

  fun resume() {
    // Resetting the tick keeps the paused interval out of elapsed.
    lastTick = DeviceUtils.getTimeMillis()
    paused = false
    observers.forEach { it.onResume(currentSpeed) }
  }

  fun setSpeed(newSpeed: Double) {
    if (speed != newSpeed) {
      // The new speed scales the whole interval since the last advance.
      speed = newSpeed
      observers.forEach { it.onSpeedChange(newSpeed) }
    }
  }

  fun advance(): Long {
    if (!paused) {
      DeviceUtils.getTimeMillis().also {
        val delta = (it - lastTick).toDouble()
        // Example: speed 1.5 with 10 ms since the last tick adds 15.
        elapsed += round(speed * delta).toLong()
        lastTick = it
      }
    }
    return elapsed
  }

  interface Observer {
    /**
     * called when the timeline resumes, with its current speed
     */
    fun onResume(speed: Double)

    /**
     * called when the timeline pauses
     */
    fun onPause()

    /**
     * called when the speed of the timeline changes
     */
    fun onSpeedChange(speed: Double)
  }
}
