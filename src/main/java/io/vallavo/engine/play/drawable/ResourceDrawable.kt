/*
 * Base for resource drawables with a lazy decode and release cycle and a size estimate that
 * shrinks as sampleSize doubles. load decodes once and notifies observers. unload releases only
 * after a load, so a later load decodes again. expire stops further decoding and zeroes the
 * estimate, and nothing in this class clears that flag.
 */
package io.vallavo.engine.play.drawable

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import app.layer.Layer
import app.layout.IntSize
import java.util.concurrent.CopyOnWriteArrayList

abstract class ResourceDrawable(
    val resourceId: String
) {
    private val observers =
        CopyOnWriteArrayList<DrawableObserver>()

    abstract val aspectRatio: Float

    abstract val baseBytes: Long

    var sampleSize = 1
        private set

    private var loaded = false

    private var expired = false

    protected abstract val byteSize: Long

    abstract val isPersistent: Boolean

    fun addObserver(observer: DrawableObserver) {
        observers.add(observer)
    }

    protected abstract fun decode(sampleSize: Int)

    // Halves both sides until a 4-byte-per-pixel bitmap fits in 1 MiB, down to 1/8 at most.
    protected fun clampToBudget(orgSize: IntSize): IntSize {
        val result = IntSize(orgSize.width, orgSize.height)
        var divider = 1

        // For example 2048x2048 needs 16 MiB; at divider 2 it needs 4 MiB, and at divider 4 it is
        // 512x512, exactly 1 MiB, so the loop stops.
        while (result.width * result.height * 4 > 1048576 && divider != 8) {
            divider *= 2
            result.width = orgSize.width / divider
            result.height = orgSize.height / divider
        }
        return result
    }

    abstract fun draw(canvas: Canvas, rect: RectF, paint: Paint?)

    val estimatedBytes: Long
        get() = if (expired) {
            0L
        } else {
            // Divides by the square of sampleSize because both sides shrink: a byteSize of
            // 4,000,000 at sampleSize 2 estimates 1,000,000.
            byteSize / (sampleSize * sampleSize)
        }

    fun downsample() {
        sampleSize *= 2

        // Once halving leaves no more than baseBytes, the drawable is expired instead.
        if (estimatedBytes <= baseBytes) {
            expire()
        }
    }

    fun load() {
        if (!loaded && !expired) {
            decode(sampleSize)
            loaded = true
            notifyObservers()
        }
    }

    fun notifyObservers() {
        for (observer in observers) {
            observer.onChanged()
        }
    }

    protected abstract fun release()

    fun expire() {
        expired = true
    }

    fun removeObserver(observer: DrawableObserver) {
        observers.remove(observer)
    }

    open fun updateForLayer(layer: Layer, f: Float) {
    }

    fun unload() {
        if (!loaded) {
            return
        }
        release()
        loaded = false
    }

    interface DrawableObserver {
        fun onChanged()
    }
}
