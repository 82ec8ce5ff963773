package app.scene.player

/**
 * The pie's play context, handed to layers and triggers through EngineHandle: touchSlop is the
 * touch slop factor in scene units (density / scale), and preview and keyboardOpen tell how the
 * pie is shown.
 */
class ScheduleSpec {
  val touchSlop: Float
  private val preview: Boolean
  private val keyboardOpen: Boolean

  /**
   * Preview and keyboardOpen default to false when only the slop is given.
   */
  constructor(touchSlop: Float, preview: Boolean = false, keyboardOpen: Boolean = false) {
    this.touchSlop = touchSlop
    this.preview = preview
    this.keyboardOpen = keyboardOpen
  }

  fun isPreview(): Boolean = preview

  fun isKeyboardOpen(): Boolean = keyboardOpen
}
