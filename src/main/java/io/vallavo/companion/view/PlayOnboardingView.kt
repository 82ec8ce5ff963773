/*
 * Full-screen onboarding overlay with a close button and two decorative circles that pulse
 * together in alpha. show makes it visible and starts a coroutine loop that replays the pulse.
 * hide, the close button or a two-finger double tap stop it, and the last two also report to
 * listener. The scope passed to attachScope drives both the replay loop and the gesture detector,
 * so it must be attached before show, or neither runs. Every touch is handed to the detector and
 * consumed.
 */
package io.vallavo.companion.view

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import app.ui.TwoFingerDoubleTapDetector
import io.vallavo.companion.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class PlayOnboardingView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = 0
) : ConstraintLayout(context, attrs, defStyle), View.OnClickListener,
        TwoFingerDoubleTapDetector.Listener {

    interface PlayOnboardingListener {
        fun onDismissed()
        fun onCloseClicked()
    }

    private val animatorSet: AnimatorSet

    /**
     * Checked before each replay; hide sets it false, so the loop ends at its next check.
     */
    private var animationEnabled: Boolean = true

    private var scope: CoroutineScope? = null

    private var gestureHelper: TwoFingerDoubleTapDetector? = null

    init {
        // With attachToRoot true the layout's children are added straight into this view.
        val view = LayoutInflater.from(context).inflate(R.layout.view_play_onboarding, this, true)
        this.setBackgroundResource(R.color.white)

        view.findViewById<AppCompatImageButton>(R.id.iv_onboarding_close)!!
                .setOnClickListener(this@PlayOnboardingView)

        val circleTopRight = view.findViewById<AppCompatImageView>(
                R.id.iv_onboarding_circle_top_right)!!

        val circleBottomLeft = view.findViewById<AppCompatImageView>(
                R.id.iv_onboarding_circle_bottom_left)!!

        val fadeInAnimatorTopRight = createFadeAnimator(circleTopRight)
        val fadeInAnimatorBottomLeft = createFadeAnimator(circleBottomLeft)

        animatorSet = AnimatorSet()
        // Both fades run at once so the two circles pulse in step.
        animatorSet.playTogether(fadeInAnimatorTopRight, fadeInAnimatorBottomLeft)
    }

    var listener: PlayOnboardingListener? = null

    val isShowing: Boolean
        get() = visibility == View.VISIBLE

    fun show() {
        visibility = View.VISIBLE
        startAnimation()
    }

    fun hide() {
        visibility = View.GONE
        animationEnabled = false
    }

    fun clearBackground() {
        this.setBackgroundResource(android.R.color.transparent)
    }

    fun attachScope(coroutineScope: CoroutineScope) {
        this.scope = coroutineScope
        this.gestureHelper = TwoFingerDoubleTapDetector(this, coroutineScope)
    }

    private fun startAnimation() {
        // Replays the animation every two seconds until the view is hidden.
        scope?.launch(Dispatchers.Main) {
            while(animationEnabled) {
                delay(2_000)
                animatorSet.start()
            }
        }
    }

    private fun createFadeAnimator(view: AppCompatImageView): Animator {
        // Fade in / fade out animator.
        val animator = ObjectAnimator.ofFloat(
                view,
                "alpha",
                0f,
                1f)

        // With 3 repeats in REVERSE mode the fade runs four 200 ms passes, 0→1→0→1→0, about 800 ms
        // in all, ending invisible well before the next two-second replay.
        animator.duration = 200
        animator.repeatCount = 3
        animator.repeatMode = ObjectAnimator.REVERSE
        return animator
    }

    /**
     * Listener callback for the two-finger double tap; it dismisses like the close button but
     * reports onDismissed instead.
     */
    override fun onDoubleTap() {
        hide()
        listener?.onDismissed()
    }

    override fun onClick(view: View?) {
        // Only the close button registers this listener, but the id check keeps any other view
        // from dismissing the overlay.
        if (view?.id == R.id.iv_onboarding_close) {
            hide()
            listener?.onCloseClicked()
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        event?.let {
            gestureHelper?.onTouchEvent(it)
        }
        // Returning true consumes every touch, so nothing behind the overlay receives it and this
        // view keeps getting the rest of each gesture for the detector.
        return true
    }
}
