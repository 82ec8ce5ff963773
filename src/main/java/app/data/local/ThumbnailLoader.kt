/*
 * Keeps thumbnails in a memory cache keyed by pie id, and loads or saves them on the given
 * executor through the load, scale and write steps that subclasses supply. getThumbnail returns
 * what is cached and, on a miss, starts a background load whose result reaches observers later.
 * setThumbnail scales a captured bitmap, caches it, notifies observers and writes it in the
 * background. Observers are always called on the main thread. The cache and observer set are plain
 * collections, guarded by synchronizing on each one.
 */
package app.data.local

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.IOException
import java.util.concurrent.Executor

abstract class ThumbnailLoader(private val ioTaskExecutor: Executor) {
    /**
     * No entry is ever removed, so the cache grows with each pie whose thumbnail is loaded or set.
     */
    private val cache: HashMap<String, Bitmap> = HashMap()
    private val observers: HashSet<ThumbnailObserver> = HashSet()
    /**
     * Holds a thumbnail captured with no pie attached. It is not cached, sent to observers or
     * written.
     */
    var lastBitmap: Bitmap? = null
        private set

    interface ThumbnailObserver {
        fun onThumbnailChanged(pie: LocalPie, bitmap: Bitmap)
    }

    fun addObserver(observer: ThumbnailObserver) {
        synchronized(observers) { observers.add(observer) }
    }

    fun removeObserver(observer: ThumbnailObserver) {
        synchronized(observers) { observers.remove(observer) }
    }

    @Throws(IOException::class)
    protected abstract fun loadFromDisk(pd: LocalPie): Bitmap

    protected abstract fun scale(bitmap: Bitmap): Bitmap

    @Throws(IOException::class)
    protected abstract fun writeToDisk(pie: LocalPie?, thumbnail: Bitmap)

    fun getThumbnail(pd: LocalPie): Bitmap? {
        var thumb = synchronized(cache) { cache[pd.id] }
        // Each call that misses queues its own load, so repeated calls before the first load
        // finishes each read the file.
        if (thumb == null) {
            ioTaskExecutor.execute {
                Log.d(TAG, "Loading thumbnail for " + pd.name)
                try {
                    val thumb2 = loadFromDisk(pd)
                    synchronized(cache) { cache[pd.id] = thumb2 }
                    Log.d(TAG, "Thumbnail loaded for " + pd.name)
                    notifyObservers(pd, thumb2)
                } catch (e: IOException) {
                    // The error is only logged. The cache stays empty, so the next call tries
                    // again.
                    Log.e(TAG, "Failed to load thumbnail for ${pd.name}")
                }
            }
        }
        return thumb
    }

    fun setThumbnail(pie: LocalPie?, capturedBitmap: Bitmap) {
        // Scaling runs on the calling thread, before any caching or I/O.
        val thumb = scale(capturedBitmap)
        if (pie == null) {
            lastBitmap = thumb
        } else {
            // The cache and observers are updated before the write, so a failed write still leaves
            // the new thumbnail in memory.
            synchronized(cache) { cache[pie.id] = thumb }
            notifyObservers(pie, thumb)
            ioTaskExecutor.execute {
                Log.d(TAG, "Saving thumbnail for " + pie.name)
                try {
                    writeToDisk(pie, thumb)
                    Log.d(TAG, "Thumbnail saved for " + pie.name)
                } catch (e: IOException) {
                    Log.e(TAG, "Failed to save thumbnail for ${pie.name}")
                }
            }
        }
    }

    private fun notifyObservers(pie: LocalPie, thumb: Bitmap?) {
        if (thumb == null) {
            return
        }
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Calls from the executor thread are reposted to the main looper and return. The
            // reposted call then passes this check.
            Handler(Looper.getMainLooper()).post { notifyObservers(pie, thumb) }
            return
        }
        // The observers are copied under the lock, so an observer can add or remove itself during
        // its callback.
        val snapshot = synchronized(observers) { observers.toList() }
        for (observer in snapshot) {
            observer.onThumbnailChanged(pie, thumb)
        }
    }


    companion object {
        private val TAG = "e"
    }
}
