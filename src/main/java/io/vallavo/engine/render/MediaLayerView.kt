/*
 * Plays an AudioElement from a hidden View: bind wraps the view's single MediaPlayer in a new
 * MediaPlayerLayer, start has it process commands, and reset calls release2 and drops it.
 */
package io.vallavo.engine.render

import android.content.Context
import android.media.MediaPlayer
import android.view.View
import app.layer.AudioElement
import io.vallavo.engine.manager.PlayerContext

class MediaLayerView(context: Context) : View(context), PlayableView<AudioElement> {
    private var playback: MediaPlayerLayer? = null
    /**
     * Created once with the view and passed to every binding in turn.
     */
    private val player = MediaPlayer()
    init {
        visibility = View.GONE
    }

    override fun reset() {
        playback?.release2()
        playback = null
    }

    override fun bind(layer: AudioElement, env: PlayerContext) {
        playback = MediaPlayerLayer(layer, player, layer.context, env)
    }

    override fun start() {
        playback?.processCommands()
    }
}
