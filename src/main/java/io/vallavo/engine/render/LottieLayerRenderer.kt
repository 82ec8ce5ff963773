/*
 * Drives a Lottie animation view through the PlaybackControl interface. It reads position and
 * playing state from the view and forwards pause, start, seek and speed to it. When the animation
 * ends, the listener calls stop on this control; cancel, repeat and start events are ignored.
 */
package io.vallavo.engine.render

import android.animation.Animator
import app.layer.LottieLayer
import app.scene.player.MessageScheduler
import com.airbnb.lottie.LottieAnimationView
import io.vallavo.engine.manager.PlayerContext

class LottieLayerRenderer(
    layer: LottieLayer,
    scheduler: MessageScheduler?,
    env: PlayerContext,
    private val lottieView: LottieAnimationView
) : PlaybackControl(layer, scheduler, env) {

    init {
        lottieView.addAnimatorListener(object : Animator.AnimatorListener {
            override fun onAnimationEnd(animator: Animator) {
                this@LottieLayerRenderer.stop()
            }

            override fun onAnimationCancel(animator: Animator) {
            }

            override fun onAnimationRepeat(animator: Animator) {
            }

            override fun onAnimationStart(animator: Animator) {
            }
        })
    }

    override val position: Float get() {
        // Progress 0.5 of a 2000 ms animation gives 1.0, so the position is in seconds.
        return lottieView.progress * lottieView.duration * 0.001f
    }

    override val isPlaying: Boolean get() {
        return lottieView.isAnimating
    }

    override fun pause() {
        lottieView.pauseAnimation()
    }

    override fun start(looping: Boolean) {
        // Resumes from the current progress instead of restarting. A repeat count of -1 repeats
        // without end, and 0 plays once.
        lottieView.resumeAnimation()
        lottieView.setRepeatCount(if (looping) -1 else 0)
    }

    override fun seekTo(frame: Int) {
        lottieView.setProgress(frame.toFloat() / lottieView.duration)
    }

    override fun setSpeed(speed: Double) {
        lottieView.setSpeed(speed.toFloat())
    }
}
