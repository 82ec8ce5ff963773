/*
 * Stream helpers exposed as static methods for Java callers.
 */
package io.vallavo.core.utils

import androidx.annotation.Keep
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

@Keep
object PPIOUtils {
    @JvmStatic
    fun closeQuietly(closeable: Closeable?) {
        try {
            // A null closeable and any exception thrown by close are both ignored.
            closeable?.close()
        } catch (e: Exception) {
        }
    }

    @Throws(IOException::class)
    @JvmStatic
    fun copy(inputStream: InputStream, outputStream: OutputStream) {
        // Copies until the input ends and closes neither stream.
        inputStream.copyTo(outputStream)
    }

    @JvmStatic
    fun toString(inputStream: InputStream): String {
        // use closes the reader and with it the input stream. Bytes are decoded as UTF-8.
        return inputStream.bufferedReader().use { it.readText() }
    }

    @Throws(IOException::class)
    @JvmStatic
    fun write(string: String, outputStream: OutputStream) {
        // Encodes the string as UTF-8 and leaves the stream open.
        outputStream.write(string.toByteArray())
    }
}
