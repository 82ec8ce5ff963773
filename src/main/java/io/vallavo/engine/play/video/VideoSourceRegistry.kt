/*
 * Serves media for a pie. File and stream lookups go straight to the PieFileProvider. A preview
 * bitmap is made only for ids that were first registered through addSource: the file is opened
 * with MediaMetadataRetriever and the frame at time zero is taken. The retriever is released on
 * every path, and a runtime failure becomes a logged warning and a null preview.
 */
package io.vallavo.engine.play.video

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.util.Log
import io.vallavo.engine.manager.PieFileProvider
import io.vallavo.engine.play.media.MediaProvider
import java.io.File
import java.io.InputStream

/**
 * The pie's MediaProvider: files come from the pie's file provider, and the registered videos
 * give their first frame as the preview.
 */
class VideoSourceRegistry(private val fileProvider: PieFileProvider) : MediaProvider {
    /**
     * Registered asset ids. It is a set, so adding the same id twice changes nothing.
     */
    private val sources = mutableSetOf<String>()

    fun addSource(assetId: String) {
        sources.add(assetId)
    }

    override fun getFile(resourceId: String): File = fileProvider.getFile(resourceId)

    override fun open(resourceId: String): InputStream = fileProvider.openStream(resourceId)

    override fun loadPreview(resourceId: String): Bitmap? {
        // An unregistered id gets no preview even when its file exists.
        if (resourceId !in sources) return null
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(getFile(resourceId).path)
            retriever.getFrameAtTime(0)
        } catch (e: RuntimeException) {
            Log.w(TAG, "Failed to read the first frame of $resourceId", e)
            null
        } finally {
            retriever.release()
        }
    }

    companion object {
        private const val TAG = "VideoSourceRegistry"
    }
}
