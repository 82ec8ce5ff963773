/*
 * Shows the video of a VideoLayer through a MediaPlayer that the view owns. bind wraps the player
 * in a MediaPlayerLayer and displays a preview bitmap until the player reports that it is
 * prepared. start forwards the layer's queued commands, and reset releases the wrapper. The
 * texture listener attaches the surface to the player once for each period of availability and
 * clears the flag when the surface is destroyed.
 */
package io.vallavo.engine.render

import android.content.Context
import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.util.Log
import android.view.Surface
import android.view.TextureView
import android.view.ViewGroup
import app.layer.VideoLayer
import io.vallavo.engine.manager.PlayerContext

class VideoLayerView(context: Context) :
    TextureView(context), TextureView.SurfaceTextureListener, PreviewProvider, PlayableView<VideoLayer> {
    override var previewImage: Bitmap? = null
    private var surfaceAvailable = false
    /**
     * Created with the view and passed to every MediaPlayerLayer that bind creates.
     */
    private val mediaPlayer = MediaPlayer()

    private var mediaPlayerLayer: MediaPlayerLayer? = null

    init {
        surfaceTextureListener = this
    }

    override fun bind(layer: VideoLayer, env: PlayerContext) {
        mediaPlayerLayer = MediaPlayerLayer(layer, mediaPlayer, layer.context, env)
        previewImage = env.mediaProvider.loadPreview(layer.resourceId)
        // Three hundred milliseconds after the player is prepared, the preview is cleared and the
        // parent is invalidated so that the placeholder disappears on the next redraw.
        mediaPlayer.setOnPreparedListener {
            postDelayed({
                previewImage = null
                parent?.let {
                    if (it is ViewGroup) it.invalidate()
                }
            }, 300L)
        }
    }

    override fun reset() {
        mediaPlayerLayer?.release2()
        mediaPlayerLayer = null
    }

    override fun start() {
        mediaPlayerLayer?.processCommands()
    }

    override fun onSurfaceTextureAvailable(
        surfaceTexture: SurfaceTexture,
        width: Int,
        height: Int
    ) {
        // The flag limits surface attachment to once until the texture is destroyed; it is set
        // even when setSurface fails, so a failure is not retried in the meantime.
        if (!surfaceAvailable) {
            val surface = Surface(surfaceTexture)
            try {
                mediaPlayer.setSurface(surface)
                if (!mediaPlayer.isPlaying) mediaPlayer.seekTo(mediaPlayer.currentPosition) // show the current frame
            } catch (e: RuntimeException) {
                Log.e(TAG, "Failed to setSurface", e)
            }
            surfaceAvailable = true
        }
    }

    override fun onSurfaceTextureSizeChanged(
        surfaceTexture: SurfaceTexture,
        width: Int,
        height: Int
    ) {
    }

    override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean {
        surfaceAvailable = false
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true
    }

    override fun onSurfaceTextureUpdated(surfaceTexture: SurfaceTexture) {}

    companion object {
        private val TAG = VideoLayerView::class.java.simpleName
    }
}
