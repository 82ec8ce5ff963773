/*
 * Builds ObjectAnimators on View properties for callers to start, chain or cancel. Each animates
 * from the property's current value to the target, except shake, which runs through its own fixed
 * values.
 */
package app.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.view.View

/**
 * Animator factories for views. Each returns an Animator that is not started yet.
 */
object Animations {
    /**
     * Only a target is given, so the start is the view's current alpha; a fadeIn on a view whose
     * alpha is already 1 shows no fade.
     */
    fun alphaAnimator(view: View, durationMs: Long, delayMs: Long, alpha: Float): Animator =
        ObjectAnimator.ofFloat(view, View.ALPHA, alpha).apply {
            duration = durationMs
            startDelay = delayMs
        }

    fun translationYAnimator(view: View, durationMs: Long, delayMs: Long, y: Float): Animator =
        ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, y).apply {
            duration = durationMs
            startDelay = delayMs
        }

    /**
     * Makes the view visible, then fades it in to full opacity.
     */
    fun fadeIn(view: View, durationMs: Long, delayMs: Long): Animator =
        alphaAnimator(view, durationMs, delayMs, 1f).apply {
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator) {
                    view.visibility = View.VISIBLE
                }
            })
        }

    /**
     * Fades the view out, then hides it with GONE.
     */
    fun fadeOut(view: View, durationMs: Long, delayMs: Long): Animator =
        alphaAnimator(view, durationMs, delayMs, 0f).apply {
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // Android calls onAnimationEnd after a cancel too, so the view is hidden even
                    // when the fade stops early.
                    view.visibility = View.GONE
                }
            })
        }

    /**
     * Moves the view sideways by the amplitude and back, durationMs per swing, repeated the given
     * number of times.
     */
    fun shake(view: View, durationMs: Long, delayMs: Long, amplitudePx: Float, repeat: Int = 6): Animator =
        ObjectAnimator.ofFloat(view, View.TRANSLATION_X, 0f, amplitudePx, -amplitudePx, 0f).apply {
            duration = durationMs
            startDelay = delayMs
            // repeatCount counts extra runs, so the default 6 plays the 0, +a, -a, 0 swing 7
            // times, 7 x durationMs in all.
            repeatCount = repeat
        }
}
