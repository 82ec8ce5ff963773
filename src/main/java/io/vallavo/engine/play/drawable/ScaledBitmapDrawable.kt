/*
 * Decodes one bitmap at a size chosen by clampToBudget and draws it scaled into the target rect,
 * going through PPImageDiskCache only when that size differs from the original. decode can add a
 * FrameCache built from a full decode at a given sample size, which draw then uses until release
 * drops it.
 */
package io.vallavo.engine.play.drawable

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import io.vallavo.engine.manager.PieFileProvider
import java.io.IOException

/**
 * Scaled bitmap.
 *
 * it is grouped as persistent resource
 */
class ScaledBitmapDrawable @Throws(IOException::class) constructor(
    resourceId: String, private val resourceProvider : PieFileProvider,
    imageDiskCache: PPImageDiskCache, private val sliceSize: Int
) : ResourceDrawable(resourceId) {

    override val aspectRatio: Float
    private val bitmap: Bitmap

    private val memorySize: Long
    private val diskSize: Long

    private var frameCache: FrameCache? = null

    init {
        val orgSize = BitmapDecoder.readSize(resourceId, resourceProvider)

        // A zero height falls back to a ratio of 1, so the division never divides by zero.
        aspectRatio = if (orgSize.height == 0) {
            1f
        } else {
            orgSize.width.toFloat() / orgSize.height.toFloat()
        }

        val reqSize = clampToBudget(orgSize)
        // Four bytes per pixel: a 1024x768 request gives 3,145,728.
        memorySize = (reqSize.width * reqSize.height * 4).toLong()


        if (reqSize.width == orgSize.width && reqSize.height == orgSize.height) {
            //Original size requested, decode without the disk cache
            bitmap = BitmapDecoder.decodeBitmap(resourceId, resourceProvider, 1)
            diskSize = 0
        } else {
            bitmap =
                imageDiskCache.getBitmap(resourceId,resourceProvider, orgSize, reqSize)
            // Counts the original's pixel area at four bytes per pixel rather than the cached
            // file's length; byteSize reports this value.
            diskSize = (orgSize.width * orgSize.height * 4).toLong()
        }
    }

    override fun draw(canvas: Canvas, rect: RectF, paint: Paint?) {
        paint?.apply {
            isAntiAlias = true
            isDither = true
            isFilterBitmap = true
        }
        val frameCache = frameCache
        // Without a frame cache, the base bitmap is stretched into rect by the canvas.
        if (frameCache == null) {
            canvas.drawBitmap(bitmap, null, rect, paint)
        } else {
            frameCache.draw(canvas, rect, paint)
        }
    }

    override val byteSize: Long
        get() = diskSize

    override val baseBytes: Long
        get() = memorySize

    override val isPersistent: Boolean
        get() = true

    @Throws(IOException::class)
    override fun decode(sampleSize: Int) {
        if (estimatedBytes == 0L) {
            //Bitmap is the load size
            return
        }

        //Create frame cache
        frameCache = FrameCache(
            BitmapDecoder.decodeBitmap(resourceId, resourceProvider, sampleSize),
            sliceSize
        )
    }

    override fun release() {
        frameCache = null
    }


}
