/*
 * Detects two two-finger taps within one second and reports them to the listener. The caller feeds
 * every touch event in, and the scope passed in runs the timer that resets the tap count.
 */
package app.ui

import android.view.MotionEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class TwoFingerDoubleTapDetector(
  private val listener: Listener,
  private val coroutineScope: CoroutineScope
) {
  interface Listener {
    fun onDoubleTap()
  }

  /**
   * A value of 1 means a first two-finger tap was seen within the last second.
   */
  private var tapCount = 0

  private fun onTwoFingerTap() {
    if (tapCount == 1) {
      listener.onDoubleTap()
    } else {
      tapCount = 1

      // The reset runs one second after the first tap. The count is not cleared on a double tap,
      // so another tap before the reset fires again.
      coroutineScope.launch(Dispatchers.Default) {
        delay(1000)
        tapCount = 0
      }
    }
  }

  fun onTouchEvent(event: MotionEvent) {
    // A tap counts when one of exactly two fingers lifts.
    if (event.pointerCount == 2 && event.actionMasked == MotionEvent.ACTION_POINTER_UP) {
      onTwoFingerTap()
    }
  }
}
