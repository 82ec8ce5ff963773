/*
 * Plays a media element's file through an Android MediaPlayer behind the PlaybackControl
 * interface. The constructor loads and synchronously prepares the file, then wires completion to
 * stop, sets prepared and calls syncState. A load failure is only logged, and the object stays
 * unprepared.
 */
package io.vallavo.engine.render

import android.media.MediaPlayer
import android.media.PlaybackParams
import android.net.Uri
import android.os.Build
import android.util.Log
import app.layer.MediaElement
import app.scene.player.MessageScheduler
import io.vallavo.engine.manager.PlayerContext
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.io.IOException

internal class MediaPlayerLayer(
    layer: MediaElement,
    private val mediaPlayer: MediaPlayer,
    scheduler: MessageScheduler?,
    env: PlayerContext
) : PlaybackControl(layer, scheduler, env) {

    private var prepared: Boolean = false

    private fun handleCompletion(player: MediaPlayer) {
        stop()
    }

    /**
     * currentPosition is in milliseconds, so 2500 ms is reported as 2.5f seconds.
     */
    override val position get() =
        0.001f * mediaPlayer.currentPosition

    override val isPlaying get() =
        mediaPlayer.isPlaying

    override fun pause() {
        if (mediaPlayer.isPlaying) {
            mediaPlayer.pause()
        }
    }

    /**
     * prepared is cleared at once, so a second call does nothing even before the coroutine has
     * released the player.
     */
    override fun release2() {
        if (prepared) {
            // the player is released off the calling thread
            GlobalScope.launch {
                mediaPlayer.release()
            }
            prepared = false
        }
    }

    /**
     * position is in milliseconds. From API 26, SEEK_CLOSEST lands on the nearest frame, while
     * older versions use the single-argument seek.
     */
    override fun seekTo(position: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mediaPlayer.seekTo(position.toLong(), MediaPlayer.SEEK_CLOSEST)
        } else {
            mediaPlayer.seekTo(position)
        }
    }

    override fun setSpeed(speed: Double) {
        if (prepared && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The layer's state is read before the change because assigning playback params can
            // start a paused player. Pausing afterwards keeps a paused layer paused.
            val isPlaying = layer.isPlaying()
            val params = PlaybackParams()
            params.setSpeed(speed.toFloat())
            mediaPlayer.playbackParams = params
            if (!isPlaying) {
                mediaPlayer.pause()
            }
        }
    }

    override fun start(looping: Boolean) {
        mediaPlayer.start()
        mediaPlayer.isLooping = looping
    }

    companion object {
        private const val TAG = "a0"
    }

    init {
        try {
            val file = env.mediaProvider.getFile(layer.resourceId)
            mediaPlayer.setDataSource(Uri.fromFile(file).toString())
            mediaPlayer.prepare()
            // This is set only after prepare returns, so a failed load never reaches stop through
            // this listener.
            mediaPlayer.setOnCompletionListener { mp -> handleCompletion(mp) }
            // Set only once prepare has succeeded. On IOException it stays false, so release2 and
            // setSpeed do nothing and syncState is never called.
            prepared = true
            syncState()
        } catch (e: IOException) {
            Log.e(TAG, "Failed to initialize MediaPlayer", e)
        }
    }
}
