package app.data.source

import android.net.Uri
import java.io.File
import java.io.FileInputStream
import java.io.InputStream

/**
 * Reads straight from a local file.
 */
class FileContentSource(private val file: File) : ContentSource {
    override fun open(): InputStream {
        return FileInputStream(file)
    }

    override val name: String?
        get() = file.nameWithoutExtension
    override val uriString: String
        get() = Uri.fromFile(file).toString()

}
