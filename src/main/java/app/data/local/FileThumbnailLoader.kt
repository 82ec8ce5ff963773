/*
 * Stores thumbnails as a PNG file named thumbnail.png inside each pie's directory, which comes
 * from LocalPieManager. It supplies the disk and scaling steps that ThumbnailLoader runs, with the
 * disk steps on its I/O executor. Reading fails with an IOException when the file is absent or
 * can't be decoded, and the base class logs that failure and goes on.
 */
package app.data.local

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import io.vallavo.core.utils.PPIOUtils
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.Executor
import kotlin.math.min

class FileThumbnailLoader(private val pieManager: LocalPieManager, ioTaskExecutor: Executor) :
    ThumbnailLoader(ioTaskExecutor) {
    private fun thumbnailFile(pie: LocalPie?): File {
        // The !! throws on a null pie, so writeToDisk callers must pass a real pie even though the
        // parameter allows null.
        val pieFile = pieManager.getFile(pie!!)
        return File(pieFile, "thumbnail.png")
    }

    @Throws(IOException::class)
    override fun loadFromDisk(pd: LocalPie): Bitmap {
        val file = thumbnailFile(pd)
        if (!file.exists()) {
            throw FileNotFoundException(file.absolutePath)
        }

        val bitmap = BitmapFactory.decodeFile(file.absolutePath)
        return bitmap ?: throw IOException("Couldn't decode bitmap from thumbnail file $file")
    }

    override fun scale(bitmap: Bitmap): Bitmap {
        val width = bitmap.width.toFloat()
        val height = bitmap.height.toFloat()
        // Fits the bitmap inside a 240x240 box and keeps its aspect ratio. A 960x480 capture gives
        // min(0.25, 0.5) = 0.25, so 240x120. A small 120x60 bitmap gives min(2, 4) = 2 and is
        // scaled up to 240x120.
        val scale = min(THUMBNAIL_SIZE / width, THUMBNAIL_SIZE / height)
        return Bitmap.createScaledBitmap(
            bitmap,
            Math.round(width * scale),
            Math.round(height * scale), false
        )
    }

    @Throws(IOException::class)
    override fun writeToDisk(pie: LocalPie?, thumbnail: Bitmap) {
        val file = thumbnailFile(pie)
        // Opening the stream overwrites any earlier thumbnail. It throws FileNotFoundException, an
        // IOException, when the pie's directory can't hold the file.
        val out = FileOutputStream(file)
        try {
            // PNG is lossless, so the quality argument of 100 has no effect.
            thumbnail.compress(Bitmap.CompressFormat.PNG, 100, out)
        } finally {
            PPIOUtils.closeQuietly(out)
        }
    }

    companion object {
        private const val THUMBNAIL_SIZE = 240.0f
    }
}
