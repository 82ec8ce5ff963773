/*
 * CacheCleaner keeps the DiskCache under maxBytes. Every write to the cache calls schedule, which
 * lets one coroutine run at a time; it waits 60 seconds and then evicts. Eviction starts from
 * revisionDao's cached-size total. It takes least-recently-used revisions in batches of up to 10,
 * marks each as uncached before deleting its file, and subtracts its size until the total drops
 * below the limit.
 */
package app.pie.cache

import android.util.Log

import app.data.recent.RevisionDao

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Manages the disk cache of revisions.
 * Evicts entries when the total size of cached data exceeds maxBytes.
 */
class CacheCleaner(private val revisionDao: RevisionDao, private val dataCache : DiskCache) {

    companion object {
        private const val TAG = "a"
    }

    private var maxBytes = 256L shl 20  // 256MB

    private val running = AtomicBoolean(false)
    private val scheduled = AtomicBoolean(false)

    init {
        dataCache.addListener(object : DiskCache.WriteListener {
            override fun onBytesWritten(bytes: Int) {
                schedule()
            }
        })
    }

    private fun evict() {
        // Returns at once if another eviction is still running.
        if (!running.compareAndSet(false, true)) return

        Log.i(TAG, "Starting")

        var total = revisionDao.getTotalCachedSize()
        Log.d(TAG, "total=$total, max=$maxBytes")

        // Each pass fetches a fresh batch of entries, and total is only ever decremented locally,
        // never re-read.
        while (true) {
            if (total > maxBytes) {
                val entries = revisionDao.findLeastRecentlyUsed(10)

                for (entry in entries) {
                    Log.i(TAG, "Evicting ${entry.pieId}/${entry.revisionNo} size=${entry.size} total=$total")

                    revisionDao.updateRevision(entry.copy(hasCache = false))
                    dataCache.remove(entry.pieId, entry.revisionNo)

                    total -= entry.size

                    // Strictly below the limit stops: with max 100, total 130 and sizes 20 then
                    // 15, eviction stops at 95.
                    if (total < maxBytes) {
                        break
                    }
                }
            } else {
                break
            }
        }

        Log.i(TAG, "Done")

        running.set(false)
    }

    fun schedule() {
        // Writes during the delay or the eviction add no new run, because the flag clears only
        // after evict returns.
        if (!scheduled.compareAndSet(false, true)) return
        Log.d(TAG, "Scheduling CacheClean")

        GlobalScope.launch {
            delay(60000)
            evict()
            scheduled.set(false)
        }
    }

}
