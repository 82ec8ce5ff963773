/*
 * Animates an overlay ImageView from one on-screen rectangle to another, then hides it. The
 * overlay's own screen position is read once after layout and stored as an offset, so screen
 * coordinates from ViewState become translations relative to where the overlay sits.
 * applyStartState comes first: it sets the bitmap, sizes the view to the start rectangle and
 * resets scale and alpha. animateTransition then scales and moves the view to the end rectangle.
 */
package io.vallavo.companion.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.graphics.Bitmap
import android.util.Log
import android.view.View
import android.widget.ImageView

class ViewTransition(transitionView: ImageView) {

    private val imageView: ImageView

    private var offsetX: Float = 0f
    private var offsetY: Float = 0f

    init {
        imageView = transitionView
        // The pivot sits at the top-left corner, so scaling grows from the same point that
        // translation positions.
        imageView.pivotX = 0f
        imageView.pivotY = 0f
        // Posted so the location is read after layout; until then both offsets stay zero.
        imageView.post {
            IntArray(2)
                    .also { imageView.getLocationOnScreen(it) }
                    .also {
                        offsetX = it[0].toFloat()
                        offsetY = it[1].toFloat()
                        Log.d(getTag(), "Offset detected: $offsetX, $offsetY")
                    }
        }
    }

    private fun matchAspectRatio(source: ViewState, target: ViewState) {
        if (source.width > source.height) {
            // This changes end in place. Example: a 200x100 source and a 50x50 target widen the
            // target to 100 and shift x left by 25, keeping the wider box centred.
            target.width = target.width * (source.width / source.height)
            target.x = target.x - (target.width - target.height) / 2
        } else {
            target.height = target.height * (source.height / source.width)
            target.y = target.y - (target.height - target.width) / 2
        }
    }

    fun applyStartState(startState: ViewState, bitmap: Bitmap?) {
        imageView.setImageBitmap(bitmap)
        imageView.layoutParams.apply {
            width = Math.round(startState.width)
            height = Math.round(startState.height)
        }.also { imageView.layoutParams = it }
        imageView.translationX = startState.x - offsetX
        imageView.translationY = startState.y - offsetY
        imageView.alpha = 1f
        imageView.scaleX = 1f
        imageView.scaleY = 1f
        imageView.visibility = View.VISIBLE
    }

    fun animateTransition(start: ViewState, end: ViewState) {
        // A zero start size would divide by zero in the scale ratios, so the overlay is hidden
        // instead.
        if (0f == start.width || 0f == start.height) {
            imageView.visibility = View.GONE
            return
        }

        matchAspectRatio(start, end)

        val animatorSet = AnimatorSet()
        animatorSet.play(ObjectAnimator.ofFloat(imageView, "scaleX", end.width / start.width).setDuration(300))
        animatorSet.play(ObjectAnimator.ofFloat(imageView, "scaleY", end.height / start.height).setDuration(300))
        animatorSet.play(ObjectAnimator.ofFloat(imageView, "translationX", end.x - offsetX).setDuration(300))
        animatorSet.play(ObjectAnimator.ofFloat(imageView, "translationY", end.y - offsetY).setDuration(300))
        // The delay starts the 100 ms fade 200 ms in, so it ends with the 300 ms movement.
        animatorSet.play(ObjectAnimator.ofFloat(imageView, "alpha", 0f).setDuration(100))
                .also { it.after(200) }

        animatorSet.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                imageView.visibility = View.GONE
            }
        })

        animatorSet.start()
    }
}
