package io.vallavo.engine.render

import android.animation.Animator
import app.layer.LottieLayer
import app.scene.player.MessageScheduler
import f.a.a.d_2
import io.vallavo.engine.manager.PlayerContext

class LottieLayerRenderer(
    layer: LottieLayer,
    scheduler: MessageScheduler?,
    env: PlayerContext,
    private val lottieView: d_2
) : PlaybackControl(layer, scheduler, env) {

    init {
        // Only the end event is forwarded; start, cancel and repeat are ignored.
        lottieView.i(object : Animator.AnimatorListener {
            override fun onAnimationEnd(animator: Animator) {
                this@LottieLayerRenderer.onAnimationEnded()
            }

            override fun onAnimationCancel(animator: Animator) {
            }

            override fun onAnimationRepeat(animator: Animator) {
            }

            override fun onAnimationStart(animator: Animator) {
            }
        })
    }

    override fun currentTime(): Float {
        // E.g. progress 0.5 with duration 2000 gives 1.0; the 0.001 factor scales duration down a
        // thousandfold.
        return lottieView.progress * lottieView.duration * 0.001f
    }

    override fun isPlaying(): Boolean {
        return lottieView.s()
    }

    override fun pause() {
        lottieView.t()
    }

    override fun setLooping(looping: Boolean) {
        lottieView.v()
        // -1 repeats without end, 0 plays once.
        lottieView.setRepeatCount(if (looping) -1 else 0)
    }

    override fun seekFrame(frame: Int) {
        // E.g. frame 500 with duration 2000 sets progress 0.25.
        lottieView.setProgress(frame.toFloat() / lottieView.duration)
    }

    override fun setPlaybackSpeed(speed: Double) {
        lottieView.setSpeed(speed.toFloat())
    }
}
