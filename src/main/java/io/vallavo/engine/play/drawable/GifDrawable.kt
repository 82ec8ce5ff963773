/*
 * Draws an animated GIF from a disk-cached FrameCache until decode produces a Movie, then draws
 * that Movie scaled into the target rect. The constructor derives the aspect ratio and byte
 * estimates from the image size. release drops the Movie, and fitsBudget sets the Movie's frame
 * for the current time before drawing.
 */
package io.vallavo.engine.play.drawable

import android.graphics.Canvas
import android.graphics.Movie
import android.graphics.Paint
import android.graphics.RectF
import android.util.Log
import io.vallavo.engine.manager.PieFileProvider

class GifDrawable(
    resourceId: String,
    private val resourceProvider: PieFileProvider,
    private val loopCount: Int,
    imageDiskCache: PPImageDiskCache,
    sliceSize: Int
) : BudgetDrawable(resourceId) {

    override val aspectRatio: Float
    private val decodedBytes: Long
    private val frameBytes: Long
    private val frameCache: FrameCache

    private var movie: Movie? = null
    private var startTime: Long = Long.MIN_VALUE

    init {
        val size = BitmapDecoder.readSize(resourceId, resourceProvider)
        // A zero height yields a ratio of 1 instead of a division by zero.
        aspectRatio = if (size.height == 0) 1f else size.width.toFloat() / size.height
        decodedBytes = (size.width * size.height * 4 * 4).toLong()
        val frameSize = clampToBudget(size)
        frameBytes = (frameSize.width * frameSize.height * 4).toLong()
        frameCache = FrameCache(
            imageDiskCache.getBitmap(resourceId, resourceProvider, size, frameSize),
            sliceSize
        )
    }

    override val byteSize: Long get() = decodedBytes
    override val baseBytes: Long get() = frameBytes

    /**
     * Translating and scaling stretches the Movie's native size to fill rect, and save/restore
     * keeps that transform out of later draws.
     */
    override fun draw(canvas: Canvas, rect: RectF, paint: Paint?) {
        val m = movie
        if (m == null) {
            frameCache.draw(canvas, rect, paint)
        } else {
            canvas.save()
            canvas.translate(rect.left, rect.top)
            canvas.scale(rect.width() / m.width(), rect.height() / m.height())
            m.draw(canvas, 0f, 0f, paint)
            canvas.restore()
        }
    }

    override fun decode(sampleSize: Int) {
        resourceProvider.openStream(resourceId).use {
            try {
                // Failures are only logged, which leaves movie as it was.
                movie = Movie.decodeStream(it)
            } catch (e: RuntimeException) {
                Log.e(TAG, "Failed to decode GIF", e)
            }
        }
    }

    override fun release() {
        movie = null
    }

    override val isPersistent: Boolean get() = false

    /**
     * The first call fixes startTime, even when no Movie exists yet. With duration 1000 and
     * loopCount 2, an elapsed time of 1500 shows frame 500 and returns true, while 2500 holds
     * frame 999 and returns false. A loopCount of 0 loops forever.
     */
    override fun fitsBudget(time: Long): Boolean {
        if (startTime == Long.MIN_VALUE) {
            startTime = time
        }
        val m = movie ?: return false
        val realTime = (time - startTime).toInt()
        when {
            m.duration() == 0 -> m.setTime(0)
            loopCount != 0 && realTime > m.duration() * loopCount -> m.setTime(m.duration() - 1)
            else -> m.setTime(realTime % m.duration())
        }
        return m.duration() != 0 && (loopCount == 0 || realTime <= m.duration() * loopCount)
    }

    companion object {
        private const val TAG = "m"
    }
}
