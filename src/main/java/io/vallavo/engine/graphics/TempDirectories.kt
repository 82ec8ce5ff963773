/*
 * Creates a temporary directory with java.nio Files from API 26. Below that it calls
 * kotlin.io.createTempDir without passing the prefix argument.
 */
package io.vallavo.engine.graphics

import android.os.Build
import java.io.File
import java.io.IOException
import java.nio.file.Files

object TempDirectories {
    @Throws(IOException::class)
    fun createTempDir(prefix: String = "tmp"): File {
        return when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> Files.createTempDirectory(prefix).toFile()
            else -> kotlin.io.createTempDir()
        }
    }
}
