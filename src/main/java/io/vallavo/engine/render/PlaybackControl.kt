/*
 * Keeps a native media player in step with a media layer and with the scene clock. The constructor
 * registers a timeline observer that forwards resume, pause and speed changes to setSpeed;
 * release2 unregisters it, pauses if playing and stops ticking. processCommands drains the layer's
 * queued commands into start, pause and seek calls. syncState discards queued commands and
 * reapplies the layer's time, playing and looping state. While ticking, a repeating scheduler
 * message copies the player's position into the layer's currentTime; subclasses supply the
 * position, the playing flag and the player operations.
 */
package io.vallavo.engine.render

import android.util.Log
import app.layer.DefaultLayerKind
import app.layer.FlagValue
import app.layer.IntValue
import app.layer.MediaElement
import app.layout.RepeatSpec
import app.scene.player.MessageScheduler
import app.scene.player.Timeline
import app.trigger.VariableMessage
import io.vallavo.core.utils.Interpolations
import io.vallavo.engine.manager.PlayerContext
import kotlin.math.roundToInt

/**
 * Media playing core and controller.
 *
 * This is the abstract class for MediaPlayerLayer
 */
abstract class PlaybackControl(
    val layer: MediaElement,
    private val scheduler: MessageScheduler?,
    private val env: PlayerContext
) {
    /**
     * A pause maps to a speed of 0.0; the other two events pass their argument straight to
     * setSpeed.
     */
    private val playbackListener: Timeline.Observer = object : Timeline.Observer {
        override fun onResume(fromTime: Double) {
            setSpeed(fromTime)
        }

        override fun onPause() {
            setSpeed(0.0)
        }

        override fun onSpeedChange(newSpeed: Double) {
            setSpeed(newSpeed)
        }
    }

    private val variableMessage = object : VariableMessage(null, null, true) {
        override fun onTick(time: Long) {
            syncCurrentTime()
        }
    }

    /**
     * Registration happens in the constructor, so each instance must call release2 for the
     * observer to be removed from the clock.
     */
    init {
        env.clock.addObserver(playbackListener)
    }

    open fun release2() {
        env.clock.removeObserver(playbackListener)
        if (isPlaying) {
            pause()
        }
        cancelTick()
    }

    protected abstract val position: Float
    protected abstract val isPlaying: Boolean
    protected abstract fun pause()
    protected abstract fun start(looping: Boolean)
    protected abstract fun setSpeed(speed: Double)
    protected abstract fun seekTo(timeMs: Int)

    /**
     * Polls until the queue is empty: FlagValue starts playback, using its flag as the looping
     * argument, and begins ticking; DefaultLayerKind pauses and stops ticking; IntValue seeks; any
     * other command is dropped.
     */
    fun processCommands() {
        while (true) {
            val command = layer.pollCommand() ?: break
            if (command is FlagValue) {
                start(command.isEnabled())
                scheduleTick()
            } else if (command is DefaultLayerKind) {
                pause()
                cancelTick()
            } else if (command is IntValue) {
                seekTo(command.value)
            }
        }
    }

    protected fun stop() {
        layer.stopPlaying()
        cancelTick()
    }

    fun syncState() {
        // The state is read before clearCommands; a currentTime of 2.5 becomes seekTo(2500).
        val wasPlaying = layer.isPlaying()
        val wasLooping = layer.isRepeating()
        val newTime = layer.currentTimeProperty.liveValue.toDouble()
        layer.clearCommands()
        seekTo((newTime * 1000.0).roundToInt())
        syncCurrentTime()
        if (wasPlaying) {
            start(wasLooping)
            scheduleTick()
        } else {
            pause()
            cancelTick()
        }
    }

    /**
     * Without a scheduler, no ticks are posted and the layer's time is synced only once, here.
     */
    private fun scheduleTick() {
        if (scheduler != null) {
            scheduler.post(
                variableMessage,
                RepeatSpec(true, Interpolations.zeroFormula, Interpolations.formulaFor(0.1f)),
                0
            )
        }
        syncCurrentTime()
    }

    private fun cancelTick() {
        if (scheduler != null) {
            scheduler.cancelMessage(variableMessage)
        }
        syncCurrentTime()
    }

    /**
     * Errors from the property update are logged and swallowed, so a failed sync does not break
     * the calling start, pause or seek sequence.
     */
    private fun syncCurrentTime() {
        try {
            layer.currentTimeProperty.setImmediate(position)
        } catch (e: Exception) {
            Log.w(TAG, "Error updating currentTime of media layer", e)
        }
    }

    companion object {
        private const val TAG = "i"
    }
}
