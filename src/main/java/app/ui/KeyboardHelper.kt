/*
 * Hides the soft keyboard for the window that holds the given view, and does nothing when the
 * input method service cannot be obtained.
 */
package app.ui

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.core.content.ContextCompat

internal object KeyboardHelper {
  fun hideKeyboard(context: Context, focusedView: View) {
    ContextCompat.getSystemService(context, InputMethodManager::class.java)?.run {
      // The view's window token names the window to hide the keyboard for, and flags 0 ask for no
      // special hide behavior.
      hideSoftInputFromWindow(focusedView.windowToken, 0)
    }
  }
}
