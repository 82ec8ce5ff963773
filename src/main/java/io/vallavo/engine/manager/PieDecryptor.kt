/*
 * decryptAndExtract peeks at the first bytes through a BufferedInputStream and refuses input that
 * does not begin with ZIP_HEADER. It then rewinds, copies the whole stream to a temp file and
 * hands that file to ZipExtractor.
 */
package io.vallavo.engine.manager

import io.vallavo.engine.PPEngineException
import java.io.BufferedInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream

/**
 * Unpacks a .pie archive into a directory (data.json, resource/, thumbnail/).
 *
 * Only plain zip archives are read. No decryption is done here: any other input, such as an
 * encrypted .pie, is refused with PPEngineException(UnsupportedPieFile).
 */
class PieDecryptor {
    @Throws(IOException::class, PPEngineException::class)
    fun decryptAndExtract(input: InputStream, outDir: File) {
        val stream = BufferedInputStream(input)
        // The mark covers exactly the header, so reset can return to the first byte.
        stream.mark(ZIP_HEADER.size)
        val header = ByteArray(ZIP_HEADER.size)
        val read = stream.readNBytesCompat(header)
        // A stream shorter than the header is refused the same way as a wrong one.
        if (read < ZIP_HEADER.size || !header.contentEquals(ZIP_HEADER)) {
            throw PPEngineException(
                PPEngineErrorCode.UnsupportedPieFile,
                IOException("Not a plain zip .pie file; encrypted .pie files are not supported"),
            )
        }
        stream.reset()
        // ZipExtractor reads from a file, so the archive is copied to a temp file first.
        val zipFile = File.createTempFile("pie", ".zip")
        try {
            zipFile.outputStream().use { stream.copyTo(it) }
            ZipExtractor.extractZip(zipFile, outDir)
        } finally {
            // Deleted whether extraction succeeds or throws; input itself is not closed here.
            zipFile.delete()
        }
    }

    private fun InputStream.readNBytesCompat(buffer: ByteArray): Int {
        var total = 0
        // One read may return fewer bytes, so this loops until the buffer is full or the stream
        // ends.
        while (total < buffer.size) {
            val n = read(buffer, total, buffer.size - total)
            if (n < 0) break
            total += n
        }
        return total
    }

    companion object {
        private val ZIP_HEADER = byteArrayOf(0x50, 0x4B, 0x03, 0x04)
    }
}
