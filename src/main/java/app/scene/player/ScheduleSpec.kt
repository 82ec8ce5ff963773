package app.scene.player

class ScheduleSpec {
  val delay: Float
  val repeat: Boolean

  /**
   * Repeat defaults to false when only a delay is given.
   */
  constructor(delay: Float, repeat: Boolean = false) {
    this.delay = delay
    this.repeat = repeat
  }
}
