package app.animation

/** Metadata for something that changes on a timeline. */
abstract class FloatTimer : Timeline() {
  /**
   * Get the value for this metadata at the given time.
   *
   * @param time the time at which to get this value
   * @return the value of this property at the given time.
   */
  abstract fun sample(time: Long): Float

  /**
   * Starts this timeline at the given [time] from [startValue].
   *
   * @param startValue the value this timeline starts from
   * @param time the time at which this timeline starts
   * @return false if this timeline refuses to start
   */
  abstract fun start(startValue: Float, time: Long): Boolean
}
