package app.pie.cache

import android.util.Log

import app.data.recent.PieResourceDao

import io.vallavo.core.utils.PPIOUtils

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

/**
 * Disk cache for pie resources, trimmed to a size limit.
 */
class ResourceCache(private val cacheDir: File,
                    private val resourceDao: PieResourceDao) {

    companion object {
        private const val TAG = "c"
    }

    /**
     * Ids opened since the last trim. Trim skips them, then clears the set.
     */
    private val pinnedIds = mutableSetOf<String>()

    // Directory overrides keyed by the first character of a resource id; falls back to a subdirectory of cacheDir
    private val fileMap : MutableMap<String, File> = mutableMapOf()

    // Cache size limit for the overall cache
    private var maxBytes = 1024L shl 20  // 1GiB

    private fun removeResource(resourceId : String) {
        resourceDao.removeResource(resourceId)

        // Remove the corresponding file from disk
        val file = fileFor(resourceId, false)
        file.delete()
    }

    private fun dirFor(resourceId : String, create : Boolean) : File {
        // The first character of the id picks the subdirectory, so an empty id throws here.
        val prefix = resourceId[0].toString()
        val dir = fileMap[prefix] ?: File(cacheDir, prefix)

        if (create && !dir.exists()) {
            dir.mkdirs()
        }

        return dir
    }

    private fun fileFor(resourceId : String, create : Boolean) : File {
        val dir = dirFor(resourceId, create)
        return File(dir, resourceId)
    }

    /**
     * Saves cached resource
     */
    fun save(resourceId: String, inputStream : InputStream) {
        Log.d(TAG, "Saving resource cache from inputStream $resourceId")

        // create=true makes the directory before the stream is copied into it.
        val file = fileFor(resourceId, true)

        try {
            FileOutputStream(file).use { PPIOUtils.copy(inputStream, it) }
        } finally {
            PPIOUtils.closeQuietly(inputStream)
        }

        resourceDao.recordAccess(resourceId, file.length().toInt())
    }

    /**
     * Evicts resources not opened since the last trim while the cache exceeds its size limit
     */
    fun trim() {
        var total = resourceDao.getTotalSize()

        if (total > maxBytes) {
            // Remove entries until total size is under limit
            resourceDao.forEachEvictable loop@{ resourceId, size ->
                if (!pinnedIds.contains(resourceId)) {
                    Log.d(TAG, "Evicting $resourceId size=$size, total=$total")
                    removeResource(resourceId)

                    total -= size
                }

                // The lambda returns whether the total is still over the limit. Skipped pinned ids
                // leave the total unchanged.
                return@loop total > maxBytes
            }
        }

        // Cleared even when no eviction ran, so an open protects a resource only until the next
        // trim.
        pinnedIds.clear()
    }

    /**
     * Opens cached resource
     */
    fun open(resourceId: String) : File {
        // Touches and pins the id, but returns the path without checking that the file exists.
        resourceDao.touch(resourceId)
        pinnedIds.add(resourceId)

        return fileFor(resourceId, false)
    }

    fun exists(resourceId : String) : Boolean {
        return fileFor(resourceId, false).exists()
    }

}
