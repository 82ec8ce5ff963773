/*
 * Describes a source of pie content: open gives a stream to read, name gives a display name that
 * may be null, and uriString gives the source's URI.
 */
package app.data.source

import java.io.IOException
import java.io.InputStream

interface ContentSource {
    @Throws(IOException::class)
    fun open(): InputStream
    val name: String?
    val uriString: String
}
