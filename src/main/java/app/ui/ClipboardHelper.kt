/*
 * Returns the clipboard's first text item only when its URI path is a profile path as UriHelper
 * defines it, and null otherwise.
 */
package app.ui

import android.content.ClipboardManager
import android.net.Uri

internal object ClipboardHelper {
  fun getClipboardLink(clipboardManager: ClipboardManager): String? {
    return clipboardManager.primaryClip?.run {
      getItemAt(0)?.run {
        val text = text?.toString() ?: ""
        if (text.isNotEmpty()) {
          // Text with no parseable path returns null from the whole function, as does empty clip
          // text.
          if (!UriHelper.isProfilePath(Uri.parse(text).path ?: return null)) {
            null
          } else {
            text
          }
        } else {
          null
        }
      }
    }
  }
}
