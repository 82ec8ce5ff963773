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
   * Determines whether, at the given [time], the value V of this timeline is such that V == [value].
   *
   * @param value the value this timeline should target
   * @param time the time at which we ask whether V == [value]
   * @return whether V == [value]
   */
  abstract fun matches(value: Float, time: Long): Boolean
}
