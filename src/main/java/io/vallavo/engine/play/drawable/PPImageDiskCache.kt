/*
 * Keeps decoded bitmaps as PNG files in cacheDir, keyed by resource id and requested size, with a
 * text index of entries that is read at construction and rewritten from the main looper. getBitmap
 * and loadSvgBitmap first try the index; otherwise they decode or rasterize, store the result and
 * return it. Storing evicts the least recently accessed files to make room under maxCacheSize, and
 * each hit or store updates access data and schedules an index save.
 */
package io.vallavo.engine.play.drawable

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.layout.IntSize
import io.vallavo.core.utils.Log2
import io.vallavo.core.utils.PPIOUtils
import io.vallavo.engine.VallaVoEngine
import io.vallavo.engine.manager.PieFileProvider
import kotlinx.coroutines.runBlocking
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter

class PPImageDiskCache(private val cacheDir: File, private val maxCacheSize: Long) {

    private val indexFile = File(cacheDir, "index")

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Sum of the size field of all indexed entries, in bytes of the stored files; added on load
     * and store, subtracted on eviction.
     */
    private var cacheSize: Long = 0 //current size of the cache
    private val entries: MutableMap<String, CacheEntry> = HashMap()
    /**
     * Kept as one instance so scheduleSave can cancel an earlier post of it.
     */
    private val saveRunnable = Runnable { doSaveComplete(this) }

    init {
        loadIndex()
    }

    private fun doSaveComplete(pieImageDiskCache: PPImageDiskCache) {
        pieImageDiskCache.saveIndex()
    }

    private fun cacheKey(id: String, size: IntSize): String {
        return "$id-$size"
    }

    private fun ensureCacheDir() {
        if (!cacheDir.exists()) {
            Log.i(CacheLogTag.tag, "Creating image cache dir ${cacheDir.absolutePath}")
            if (!cacheDir.mkdirs()) {
                Log.e(CacheLogTag.tag, "Failed to create image cache dir")
            }
        }
    }

    private fun getCachedBitmap(key: String): Bitmap? {
        val entry = entries[key]
        // An entry whose file is gone counts as a miss, and the caller then decodes and stores
        // again under the same key.
        if (entry != null && entry.cachedFile.exists()) {
            Log.d(CacheLogTag.tag, "Reusing cached image $key")
            entry.lastAccess = System.currentTimeMillis()
            scheduleSave()
            return BitmapFactory.decodeFile(entry.cachedFile.absolutePath)
        }
        return null
    }

    private fun loadIndex() {
        if (!indexFile.exists()) {
            return
        }

        Log.i(CacheLogTag.tag, "Loading image cache index ")
        var reader: BufferedReader? = null
        try {
            reader =
                BufferedReader(InputStreamReader(FileInputStream(indexFile)))
            while (true) {
                val line = reader.readLine() ?: break
                // Blank lines are skipped and lines that CacheEntry.parse rejects with null are
                // dropped, so a partly damaged index still loads the rest.
                if (line.trim { it <= ' ' }.isEmpty()) {
                    continue
                }
                val entry = CacheEntry.parse(line, cacheDir)
                if (entry != null) {
                    entries[entry.cacheId] = entry
                    cacheSize += entry.size
                }
            }

            Log.i(
                CacheLogTag.tag,
                "Image cache index loaded with ${entries.size} entries, size=$cacheSize"
            )
        } catch (e: IOException) {
            Log.e(CacheLogTag.tag, "Failed to read cache index file", e)
        } finally {
            PPIOUtils.closeQuietly(reader)
        }
    }

    /**
     * Evicts the cache until the new targetSize is reached.
     *
     * @param targetSize the desired size after evicting.
     */
    private fun evictToFit(targetSize: Long) {
        // Each pass scans all entries for the smallest lastAccess, so eviction is
        // least-recently-used and costs one full scan per removed entry. The entry is removed from
        // the map even if its file could not be deleted.
        while (cacheSize > targetSize) {
            // Loop through the entries to find an entry to evict
            var toRemove: CacheEntry? = null
            for (entry in entries.values) {
                if (toRemove == null || entry.lastAccess < toRemove.lastAccess) {
                    toRemove = entry
                }
            }
            // Only reached with an empty map while cacheSize is still above the target.
            if (toRemove == null) {
                Log.w(CacheLogTag.tag, "Failed to find cached item to remove.")
                break
            } else {
                Log.d(
                    CacheLogTag.tag,
                    "Evicting cached image ${toRemove.cacheId} ${toRemove.size}"
                )
                //Delete the file
                if (!toRemove.cachedFile.delete()) {
                    Log.w(CacheLogTag.tag, "Failed to remove old cached image")
                }
                entries.remove(toRemove.cacheId)
                cacheSize -= toRemove.size
            }
        }
    }

    private fun storeBitmap(key: String, bitmap: Bitmap) {
        ensureCacheDir()

        val imageCacheFile = File(cacheDir, key)
        var fos: FileOutputStream? = null
        try {
            Log.d(CacheLogTag.tag, "Saving cached image ${imageCacheFile.name}")
            fos = FileOutputStream(imageCacheFile)
            // Write the bitmap
            bitmap.compress(Bitmap.CompressFormat.PNG, 80, fos)

            // The size is the written PNG's length on disk, not the bitmap's memory size.
            val entry = CacheEntry(key, imageCacheFile, imageCacheFile.length(), System.currentTimeMillis())

            // Free up cache space if needed
            if ((maxCacheSize - cacheSize) < entry.size) {
                evictToFit(maxCacheSize - entry.size)
            }


            entries[key] = entry
            cacheSize += entry.size

            scheduleSave()
        } catch (e: IOException) {
            //Failed to write, do not add the entry or update cache size
            Log.w(CacheLogTag.tag, "Failed to write cached image file", e)
            Log2.logError(e)
        } finally {
            PPIOUtils.closeQuietly(fos)
        }
    }

    private fun saveIndex() {
        Log.i(CacheLogTag.tag, "Saving cache index count=${entries.size}, size=$cacheSize")

        ensureCacheDir()

        var writer: OutputStreamWriter? = null
        try {
            // The index file is truncated and rewritten in full from the map each time.
            writer = OutputStreamWriter(FileOutputStream(indexFile))
            for (entry in entries.values) {
                writer.write(entry.serialize())
            }
        } catch (e: IOException) {
            Log.e(CacheLogTag.tag, "Failed to write cache index file", e)
        } finally {
            PPIOUtils.closeQuietly(writer)
        }
    }

    private fun scheduleSave() {
        // Debounces index writes: each call pushes the save five seconds out, so a burst of hits
        // or stores writes the index once, on the main thread.
        handler.removeCallbacks(saveRunnable)
        handler.postDelayed(saveRunnable, 5000)
    }

    @Throws(IOException::class)
    fun getBitmap(
        id: String, resourceProvider : PieFileProvider,
        orgSize: IntSize, reqSize: IntSize
    ): Bitmap {
        // The key uses the requested size, so the same resource cached at two sizes gets two
        // files.
        val key = this.cacheKey(id, reqSize)

        val cachedBitmap = getCachedBitmap(key)
        if (cachedBitmap != null) {
            return cachedBitmap
        }

        val bitmap = BitmapDecoder.decodeSampled(id, resourceProvider, orgSize, reqSize)
        storeBitmap(key, bitmap)
        return bitmap
    }

    fun loadSvgBitmap(id: String, svgString: String, width: Int, height: Int): Bitmap? {
        val key = this.cacheKey(id, IntSize(width, height))

        val cachedBitmap = getCachedBitmap(key)
        if (cachedBitmap != null) {
            return cachedBitmap
        }

        var image: ByteArray? = null
        // Blocks the calling thread until the rasterizer returns; a null result leaves image null,
        // and the method returns null without caching.
        runBlocking {
            image = VallaVoEngine.svgRasterizer.toImage(svgString, width, height)
        }

        val bitmap = image?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        if(bitmap != null) {
            storeBitmap(key, bitmap)
        }

        return bitmap
    }

}
