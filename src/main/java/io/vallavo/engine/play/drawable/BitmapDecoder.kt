/*
 * Wraps BitmapFactory to read an image's pixel size without decoding it, to decode it whole or
 * subsampled, and to pick a power-of-two subsample for a target size. Each call opens its own
 * stream from the PieFileProvider and closes it through use.
 */
package io.vallavo.engine.play.drawable

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import app.layout.IntSize
import io.vallavo.engine.manager.PieFileProvider
import java.io.IOException

internal object BitmapDecoder {

    @Throws(IOException::class)
    fun readSize(resourceId: String, resourceProvider : PieFileProvider): IntSize {

        resourceProvider.openStream(resourceId).use { inputStream ->
            val opts = BitmapFactory.Options()
            // Only the bounds are parsed and no pixels are allocated; if the stream cannot be
            // decoded, the out fields stay at -1 and that is returned as the size.
            opts.inJustDecodeBounds = true
            BitmapFactory.decodeStream(inputStream, null, opts)

            return IntSize(opts.outWidth, opts.outHeight)
        }
    }


    @Throws(IOException::class)
    fun decodeBitmap(resourceId: String, resourceProvider : PieFileProvider, inSampleSize: Int): Bitmap {
        val opts = BitmapFactory.Options()
        opts.inSampleSize = inSampleSize
        return resourceProvider.openStream(resourceId).use { inputStream ->
            BitmapFactory.decodeStream(inputStream, null, opts) ?: throw IOException("Can not decode bitmap")
        }
    }


    @Throws(IOException::class)
    fun decodeSampled(
        resourceId: String,
        resourceProvider : PieFileProvider,
        orgSize: IntSize,
        reqSize: IntSize,
    ): Bitmap {
        // Calculate inSampleSize
        var sampleSize = 1
        // Doubles until both dimensions fit: an original of 1000x800 against 300x300 goes 1, 2,
        // then 4, giving 250x200.
        while ((orgSize.width / sampleSize) > reqSize.width || (orgSize.height / sampleSize) > reqSize.height) {
            sampleSize *= 2
        }

        // Decode bitmap with inSampleSize set
        return decodeBitmap(resourceId, resourceProvider, sampleSize)
    }
}
