/*
 * Loads and caches thumbnail bitmaps for cloud pies, teams and users. Pie thumbnails are looked up
 * in a memory cache first, then in a disk file named by pie id and revision, and are otherwise
 * downloaded, scaled down and saved as PNG. Concurrent requests for the same pie share one pending
 * load. Team and user avatars are cached only in memory, and are drawn into a 96x96 bitmap clipped
 * to a rounded square or a circle. Creating the manager registers a logout listener that wipes the
 * disk cache, and starts a background cleanup of older revision files.
 */
package app.cloud

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.Log
import app.cache.LruCache
import com.caverock.androidsvg.SVG
import com.caverock.androidsvg.SVGParseException
import io.vallavo.core.utils.PPIOUtils
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

class CloudThumbnailManager(private val cloudApiClient: CloudApiClient, private val cacheDir: File) {

    /**
     * Memory cache shared by all three kinds of thumbnail; the keys are the pie id followed by the
     * revision, "team-<id>" or "user-<id>-<rounded>".
     */
    private val bitmapCache = LruCache<Bitmap>(30)
    /**
     * Holds the in-flight pie loads by cache key. It is only read and written while holding its
     * own lock, and each entry removes itself when its load ends.
     */
    private val pendingLoads = mutableMapOf<String, Deferred<Bitmap>>()
    /**
     * Target rectangle for raster avatars, set in init to 96x96, so any decoded image is stretched
     * to fill the whole thumbnail.
     */
    private val thumbRect = RectF()
    private val roundedClipPath = Path()
    private val circleClipPath = Path()

    /**
     * On logout, wipes the on-disk pie thumbnails off the calling thread; the memory cache is left
     * unchanged.
     */
    private val apiClientObserver = object : CloudApiClient.NoOpClientListener() {
        override fun onLoggedOut() {
            Log.i(TAG, "Clearing disk cache for thumbnail images of cloud pies")
            GlobalScope.launch {
                clearDiskCache()
            }
        }
    }

    init {
        if (!cacheDir.exists()) {
            cacheDir.mkdirs()
        }
        cloudApiClient.addListener(apiClientObserver)

        // These shapes match the 96x96 avatar bitmaps: the circle is centred at 48,48 with radius
        // 48, and the rounded square has a corner radius of 8.
        thumbRect.set(0f, 0f, 96f, 96f)
        circleClipPath.addCircle(48f, 48f, 48f, Path.Direction.CW)
        roundedClipPath.addRoundRect(RectF(0f, 0f, 96f, 96f), 8f, 8f, Path.Direction.CW)

        // Runs in the background so that construction does not wait on listing the directory.
        GlobalScope.launch {
            cleanupOldRevisions()
        }
    }

    /**
     * Groups cache files by the text before the first underscore. A group is flushed each time the
     * id changes and once more at the end, so a_1, a_2, b_5 deletes a_1 and keeps a_2 and b_5.
     * Names without an underscore are skipped.
     */
    private fun cleanupOldRevisions() {
        if (!cacheDir.exists()) {
            return
        }
        Log.i(TAG, "Cleaning up old revisions")
        var currentPieId: String? = null
        val oldRevisions = mutableListOf<Int>()
        // Cache files are named "<pieId>_<revisionNo>"
        cacheDir.list()?.forEach { fileName ->
            val seperatorIndex = fileName.indexOf("_")
            if (seperatorIndex >= 0) {
                val id = fileName.substring(0, seperatorIndex)
                val revision = fileName.substring(seperatorIndex + 1).toInt()
                if (id != currentPieId) {
                    if (currentPieId != null) {
                        deleteOldRevisions(currentPieId!!, oldRevisions)
                    }
                    oldRevisions.clear()
                    currentPieId = id
                }
                oldRevisions.add(revision)
            }
        }
        if (currentPieId != null) {
            deleteOldRevisions(currentPieId!!, oldRevisions)
        }
    }

    /**
     * Deletes every revision in the group except the last one listed; a group with zero or one
     * revision is left alone.
     */
    private fun deleteOldRevisions(pieId: String, oldRevisions: List<Int>) {
        if (oldRevisions.size <= 1) {
            return
        }
        val lastRevision: Int? = oldRevisions.lastOrNull()
        oldRevisions.forEach { rev ->
            if (lastRevision == null || rev != lastRevision) {
                Log.i(TAG, "Delete old revision $pieId-$rev")
                getCacheFile(pieId, rev).delete()
            }
        }
    }

    /**
     * Decodes the stream straight into a bitmap and closes it before scaling.
     */
    private fun downloadThumbnail(pieId: String, revisionNo: Int): Bitmap {
        val stream = cloudApiClient.openPieThumbnail(pieId, revisionNo, null)
        val bitmap = BitmapFactory.decodeStream(stream)
        PPIOUtils.closeQuietly(stream)
        return scaleDown(bitmap)
    }

    private fun getCacheFile(pieId: String, revisionNo: Int): File = File(cacheDir, "${pieId}_$revisionNo")

    /**
     * Checks the disk cache first. A missing file triggers a download and a PNG write, so the next
     * call for the same pie and revision decodes from disk.
     */
    private fun loadThumbnail(pieId: String, revisionNo: Int): Bitmap {
        val cacheFile = getCacheFile(pieId, revisionNo)
        return if (!cacheFile.exists()) {
            val bitmap = downloadThumbnail(pieId, revisionNo)
            writeBitmap(bitmap, cacheFile)
            bitmap
        } else {
            BitmapFactory.decodeFile(cacheFile.absolutePath)
        }
    }

    /**
     * Scales so the smaller side becomes 320 and the aspect ratio is kept. For example, 640x480
     * gives a ratio of max(0.5, 0.667) = 0.667 and a 427x320 result. The original is recycled, so
     * callers must use only the returned bitmap.
     */
    private fun scaleDown(bitmap: Bitmap): Bitmap {
        if (bitmap.width > 320 || bitmap.height > 320) {
            val ratio = maxOf(320f / bitmap.width, 320f / bitmap.height)
            val scaledBitmap = Bitmap.createScaledBitmap(bitmap, (bitmap.width * ratio).roundToInt(), (bitmap.height * ratio).roundToInt(), true)
            bitmap.recycle()
            return scaledBitmap
        } else {
            return bitmap
        }
    }

    private fun writeBitmap(bitmap: Bitmap, file: File) {
        val stream = FileOutputStream(file)
        // PNG is lossless, so the quality argument 100 does not change the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
        PPIOUtils.closeQuietly(stream)
    }

    /**
     * Deletes the whole directory and then recreates it empty, so later cache writes into it can
     * still succeed.
     */
    fun clearDiskCache() {
        cacheDir.deleteRecursively()
        cacheDir.mkdirs()
    }

    /**
     * Checks the memory cache, then a shared pending load, then disk or network. Callers asking
     * for the same pie and revision at once await one Deferred, and an exception from loading is
     * rethrown from await.
     */
    suspend fun getPieThumbnail(pieId: String, revisionNo: Int): Bitmap {
        val key = pieId + revisionNo.toString()
        var bitmap = bitmapCache.get(key)
        if (bitmap != null) {
            return bitmap
        }

        // Share a single pending load per key between concurrent callers
        val loadFileFromDisk = synchronized(pendingLoads) {
            // The finally block removes the entry both on success and on exception, so a failed
            // load is started again on the next call instead of being reused.
            pendingLoads[key] ?: GlobalScope.async {
                try {
                    val b = loadThumbnail(pieId, revisionNo)
                    bitmapCache.put(key, b)
                    b
                } finally {
                    synchronized(pendingLoads) {
                        pendingLoads.remove(key)
                    }
                }
            }.also { deferred ->
                pendingLoads[key] = deferred
            }
        }

        bitmap = loadFileFromDisk.await()
        return bitmap
    }

    /**
     * Requires a logged-in client and otherwise throws IOException. On a memory-cache miss the
     * avatar is downloaded again; nothing is written to disk. SVG is detected by a
     * case-insensitive check of the content type and rendered at 96x96. Any other content is
     * decoded and stretched into thumbRect. Both are drawn inside the rounded-corner clip.
     */
    @Throws(SVGParseException::class, CloudApiClient.CloudApiException::class, IOException::class)
    fun getTeamThumbnail(teamId: String): Bitmap {
        if (!cloudApiClient.isLoggedIn()) {
            throw IOException("Not logged in")
        }
        val cacheKey = "team-$teamId"
        var bitmap = bitmapCache.get(cacheKey)
        if (bitmap != null) {
            return bitmap
        }
        val (contentType, stream) = cloudApiClient.openTeamAvatar(teamId)
        // A new ARGB bitmap starts fully transparent, so areas outside the clip stay transparent.
        bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888)
        val c = Canvas(bitmap)
        c.clipPath(roundedClipPath) // Clip to round corners with a radius of 8
        if (contentType.uppercase().contains("SVG")) {
            val svg = SVG.getFromInputStream(stream)
            svg.setDocumentWidth(96f)
            svg.setDocumentHeight(96f)
            svg.renderToCanvas(c)
        } else {
            val bitmap2 = BitmapFactory.decodeStream(stream)
            c.drawBitmap(bitmap2, null, thumbRect, null)
        }
        PPIOUtils.closeQuietly(stream)

        bitmapCache.put(cacheKey, bitmap)
        return bitmap
    }

    /**
     * Works like getTeamThumbnail, but rounded selects the circular clip instead of the rounded
     * square. It is also part of the cache key, so both shapes for one user are cached separately.
     */
    @Throws(SVGParseException::class, CloudApiClient.CloudApiException::class, IOException::class)
    fun getUserThumbnail(userId: String, rounded: Boolean): Bitmap {
        if (!cloudApiClient.isLoggedIn()) {
            throw IOException("Not logged in")
        }
        val cacheKey = "user-$userId-$rounded"
        var bitmap = bitmapCache.get(cacheKey)
        if (bitmap != null) {
            return bitmap
        }

        val (contentType, stream) = cloudApiClient.openUserAvatar(userId)
        bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888)
        val c = Canvas(bitmap)
        if (rounded) {
            c.clipPath(circleClipPath)
        } else {
            c.clipPath(roundedClipPath)
        }
        if (contentType.uppercase().contains("SVG")) {
            val svg = SVG.getFromInputStream(stream)
            svg.setDocumentWidth(96f)
            svg.setDocumentHeight(96f)
            svg.renderToCanvas(c)
        } else {
            val bitmap2 = BitmapFactory.decodeStream(stream)
            c.drawBitmap(bitmap2, null, thumbRect, null)
        }
        PPIOUtils.closeQuietly(stream)

        bitmapCache.put(cacheKey, bitmap)
        return bitmap
    }

    companion object {
        private const val TAG = "k"
    }
}
