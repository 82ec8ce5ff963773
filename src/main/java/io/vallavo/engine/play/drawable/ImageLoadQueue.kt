/*
 * A single worker thread, started at construction, takes queued drawables in FIFO order, loads
 * each one and signals its Gate, while callers add and remove work through synchronized methods. A
 * drawable counts as loaded, and its estimatedBytes count in totalSize, from the moment it is
 * queued until it is unloaded or cleared. The object monitor guards the queue, the set and the
 * counters, while the separate lock object only wakes the worker.
 */
package io.vallavo.engine.play.drawable

import android.util.Log
import io.vallavo.engine.util.Gate
import java.io.IOException
import java.util.LinkedList
import kotlin.concurrent.thread

/**
 * Loads resource drawables one at a time on a background thread and keeps track of
 * the queued and loaded drawables together with their total estimated size.
 */
class ImageLoadQueue {

    /**
     * Holds queued, in-flight and loaded drawables alike; requestLoad and unloadDrawable keep
     * totalSize equal to the sum of their estimatedBytes.
     */
    private val loadedDrawables: MutableSet<ResourceDrawable> = LinkedHashSet()
    private val pendingQueue = LinkedList<Pair<ResourceDrawable, Gate>>()
    private val lock = Object()
    private var currentLoad: Pair<ResourceDrawable, Gate>? = null

    /**
     * Set when the in-flight drawable is unloaded, so the worker unloads it after load returns;
     * requestLoad clears it to keep the result.
     */
    private var pendingUnload: Boolean = false

    var totalSize = 0L
        private set

    init {
        thread { processQueue() }
    }

    private companion object {
        const val TAG = "r"
    }



    private fun processQueue(): Nothing {
        while (true) {
            synchronized(lock) {
                while (pendingQueue.isEmpty()) {
                    lock.wait()
                }
            }

            // The queue is checked again under the object monitor because clearQueue or
            // unloadDrawable may have emptied it since the wait ended; in that case the field
            // stays null and the loop restarts.
            synchronized(this) {
                if (pendingQueue.isNotEmpty()) {
                    currentLoad = pendingQueue.removeFirst()
                }
            }

            val currentLoad = currentLoad ?: continue

            val drawable = currentLoad.first
            val gate = currentLoad.second

            // Failures are only logged, so the gate below is still signaled and the worker keeps
            // running.
            try {
                //Load the drawable
                drawable.load()
                Log.d(TAG, "Image loaded ${drawable.resourceId}")
            } catch (e: IOException) {
                Log.w(TAG, "Failed to load image", e)
            } catch (e: RuntimeException) {
                Log.w(TAG, "Failed to load image", e)
            }

            synchronized(this) {
                if (pendingUnload) {
                    drawable.unload()
                    pendingUnload = false
                }
                this.currentLoad = null
            }

            gate.signal()
        }
    }

    @Synchronized
    fun clearQueue() {
        //Nolonger needed for decode
        pendingQueue.forEach {
            // The in-flight drawable is not in the queue, so it stays counted.
            loadedDrawables.remove(it.first)
            totalSize -= it.first.estimatedBytes
        }
        pendingQueue.clear()
    }

    @Synchronized
    fun isLoaded(drawable: ResourceDrawable): Boolean {
        return loadedDrawables.contains(drawable)
    }

    @Synchronized
    fun requestLoad(drawable: ResourceDrawable): Gate {
        val currentLoad = currentLoad

        // Requesting the drawable that is already loading cancels a pending unload and counts it
        // again, instead of queuing it a second time.
        if (drawable === currentLoad?.first) {
            if (pendingUnload) {
                pendingUnload = false
                loadedDrawables.add(drawable)
                totalSize += drawable.estimatedBytes
            }

            //Current loading drawable
            return Gate.instance
        } else if (loadedDrawables.contains(drawable)) {
            // Drawable is already loaded
            return Gate.instance
        }

        val gate = Gate()
        pendingQueue.addLast(Pair(drawable, gate))

        loadedDrawables.add(drawable)
        totalSize += drawable.estimatedBytes

        synchronized(lock) {
            lock.notify()
        }

        return gate
    }

    @Synchronized
    fun unloadDrawable(drawable: ResourceDrawable) {

        Log.d(TAG, "Unloading ${drawable.resourceId} ${drawable.estimatedBytes}")

        val currentLoad = currentLoad

        if (drawable === currentLoad?.first) {
            //Drawable is loading now, unload it once loading finishes
            pendingUnload = true
            loadedDrawables.remove(drawable)
            totalSize -= drawable.estimatedBytes

        } else {

            //Remove if pending
            val pending = pendingQueue.firstOrNull { it.first === drawable }
            if (pending != null) {
                pendingQueue.remove(pending)
                loadedDrawables.remove(drawable)
                totalSize -= drawable.estimatedBytes
            } else if (loadedDrawables.contains(drawable)) {
                drawable.unload()
                loadedDrawables.remove(drawable)
                totalSize -= drawable.estimatedBytes
            }
        }

    }
}
