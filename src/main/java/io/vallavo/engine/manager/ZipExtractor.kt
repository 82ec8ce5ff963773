/*
 * Unpacks every entry of a zip archive under a target directory, creating that directory and any
 * parent folders as needed. Before writing, each entry's resolved path must stay inside the
 * target, or the whole extraction stops with an IOException. Files extracted before that point are
 * left in place.
 */
package io.vallavo.engine.manager

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

object ZipExtractor {
    /**
     * extract zip file
     *
     * @param zipFilePath zip file
     * @param outDir  out dir
     */
    @Throws(IOException::class)
    fun extractZip(zipFilePath: File, outDir: File) {
        val buffer = ByteArray(1024)
        if (!outDir.exists()) {
            outDir.mkdirs()
        }
        // The canonical path resolves symlinks and dot segments, so it is compared against each
        // entry's canonical path below.
        val outDirPath = outDir.canonicalPath
        val zis = ZipInputStream(FileInputStream(zipFilePath))

        var entry: ZipEntry? = zis.getNextEntry()
        while (entry != null) {
            val fileName = entry.getName()
            val newFile = File(outDir.absolutePath + File.separator + fileName)
            // Reject entries that would be written outside of outDir
            val newFilePath = newFile.canonicalPath
            // The separator suffix keeps a sibling such as /out2 from passing as inside /out. For
            // example, an entry named ../x under /out resolves to /x and is rejected.
            if (newFilePath != outDirPath && !newFilePath.startsWith(outDirPath + File.separator)) {
                zis.close()
                throw IOException("Zip entry is outside of the target directory: $fileName")
            }
            if (entry.isDirectory) {
                newFile.mkdirs()
            } else {
                val parentDir = newFile.parentFile
                if (parentDir != null && !parentDir.exists()) {
                    // This covers archives that list a file without a separate entry for its
                    // folder.
                    newFile.getParentFile()?.mkdirs()
                }
                val fos = FileOutputStream(newFile)

                var len: Int
                // ZipInputStream.read returns at most 1024 bytes per call here and stops at the
                // end of the current entry, so each file is copied in chunks.
                while (zis.read(buffer).also { len = it } > 0) {
                    fos.write(buffer, 0, len)
                }
                fos.close()
            }
            entry = zis.getNextEntry()
        }
        zis.closeEntry()
        zis.close()
    }
}
