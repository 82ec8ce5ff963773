/*
 * Reads content through a ContentResolver for a given Uri. The name comes from the provider's
 * display-name column with the extension dropped. It is null when the provider returns no cursor,
 * no rows or a null name.
 */
package app.data.source

import android.content.ContentResolver
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.io.IOException
import java.io.InputStream

class UriContentSource(private val contentResolver: ContentResolver, private val uri: Uri) : ContentSource {
    override fun open(): InputStream {
        val stream = contentResolver.openInputStream(uri)
        // openInputStream can return null, and that is turned into an IOException so callers
        // handle a single failure type.
        return stream ?: throw IOException("Can't open InputStream from ContentResolver")
    }

    override val name: String?
        get() {
            // use closes the cursor on every return path, including the early ones.
            contentResolver.query(uri, DISPLAY_NAME_PROJECTION, null, null, null).use { cursor ->
                if (cursor == null) return null
                if (cursor.moveToFirst()) {
                    // Column 0 is the display name, the only column asked for.
                    val rawName = cursor.getString(0) ?: return null
                    // A display name of Summer.pie gives Summer.
                    return File(rawName).nameWithoutExtension
                }
            }
            return null
        }
    override val uriString: String
        get() = uri.toString()

    companion object {
        private val DISPLAY_NAME_PROJECTION = arrayOf(OpenableColumns.DISPLAY_NAME)
    }
}
