/*
 * Two ways to reach one resource id: as a File or as an opened stream.
 */
package io.vallavo.engine.manager

import java.io.File
import java.io.InputStream

/**
 * Resolves a pie's resource ids to their files.
 */
interface PieFileProvider {
    fun getFile(resourceId: String): File
    fun openStream(resourceId: String): InputStream
}
