/*
 * Runs an action on the main thread, at once when already there, otherwise by launching it on the
 * main dispatcher so the caller returns first.
 */
package app.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal object MainThreadExecutor {
  fun runOnMainThread(action: () -> Unit) {
    if (MainThreadChecker.isOnMainThread()) {
      action()
    } else {
      // GlobalScope ties this launch to no lifecycle.
      GlobalScope.launch(Dispatchers.Main) {
        action()
      }
    }
  }
}
