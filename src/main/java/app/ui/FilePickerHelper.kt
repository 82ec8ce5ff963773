/*
 * Supports picking a document through the system picker and checking the picked file's extension.
 * The shared intent asks for any openable file of any type, and the extension check reads the
 * display name from a content query cursor.
 */
package app.ui

import android.content.Intent
import android.database.Cursor
import android.provider.OpenableColumns
import android.util.Log

internal object FilePickerHelper {
  private const val TAG = "q"

  /**
   * Closes the cursor once it has been read, and gives null for a null cursor or one with no rows.
   */
  private val displayNameReader: (Cursor?) -> String? = { cursor ->
    cursor?.run {
      use {
        if (!moveToFirst()) {
          return@run null
        }

        it.getString(it.getColumnIndex(OpenableColumns.DISPLAY_NAME))
      }
    }
  }

  val openDocumentIntent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
    addCategory(Intent.CATEGORY_OPENABLE)
    type = "*/*"
  }

  /**
   * The comparison is exact and case-sensitive, and a file with no readable display name never
   * matches.
   */
  fun matchesExtension(cursor: Cursor?, extensions: List<String>): Boolean {
    val displayName = displayNameReader(cursor)
    // Everything after the last dot: "a.tar.gz" gives "gz", and a name without a dot is
    // returned whole.
    val fileExtension = displayName?.substring(displayName.lastIndexOf(".") + 1)

    Log.i(TAG, "displayName=$displayName, fileExtension=$fileExtension")

    return extensions.contains(fileExtension)
  }
}
