/*
 * Thin helpers over java.io.File. copyFile throws when the target exists and overwrite is false,
 * while forceMkdir and moveFile discard the Boolean results of mkdirs and renameTo.
 */
package io.vallavo.core.utils

import androidx.annotation.Keep
import java.io.File
import java.io.IOException

@Keep
object PPFileUtils {
    @Throws(IOException::class)
    fun copyFile(src: File, dst: File, overwrite: Boolean) {
        src.copyTo(dst, overwrite)
    }

    fun forceMkdir(dir: File) {
        dir.mkdirs()
    }

    fun moveFile(src: File, dst: File) {
        src.renameTo(dst)
    }
}
