/*
 * Shows a LottieLayer as a Lottie animation. bind reads the composition JSON from the media
 * provider and parses it asynchronously; on success, onCompositionLoaded sets the composition and
 * creates a LottieLayerRenderer. start and reset act on that renderer, so they do nothing before
 * loading finishes or after a reset. Embedded images are decoded from base64 data URLs, and every
 * draw checks whether the view's scale must change.
 */
package io.vallavo.engine.render

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Rect
import android.util.Base64
import android.util.Log
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.LottieCompositionFactory
import com.airbnb.lottie.LottieImageAsset
import app.layer.LottieLayer
import io.vallavo.core.utils.PPIOUtils
import io.vallavo.engine.manager.PlayerContext

class LottieLayerView(context: Context) : LottieAnimationView(context), PlayableView<LottieLayer> {

    /**
     * Null until the composition loads, and null again after reset.
     */
    private var animation: LottieLayerRenderer? = null
    private var compositionBounds: Rect? = null
    private var lastWidth: Int? = null
    private var lastHeight: Int? = null

    init {
        setImageAssetDelegate { decodeDataUrl(it) }
    }

    companion object {
        private val TAG = LottieLayerView::class.java.simpleName
    }

    override fun bind(layer: LottieLayer, env: PlayerContext) {
        val compositionKey = layer.resourceId
        // use closes the stream once the JSON string is read; parsing then proceeds from the
        // string.
        env.mediaProvider.open(compositionKey).use {
            val compositionJson = PPIOUtils.toString(it)
            LottieCompositionFactory.fromJsonString(compositionJson, null)
                .addListener { onCompositionLoaded(layer, env, it) }
                .addFailureListener { onLoadFailed(it) }
        }
    }

    private fun onCompositionLoaded(layer: LottieLayer, env: PlayerContext, composition: LottieComposition) {
        setComposition(composition)
        compositionBounds = composition.bounds
        animation = LottieLayerRenderer(layer, layer.context, env, this)
            .apply { syncState() }
    }

    private fun onLoadFailed(tr: Throwable) {
        Log.e(TAG, "Failed to initialize Lottie", tr)
    }

    private fun updateScale() {
        val compositionBounds = this.compositionBounds ?: return
        if (compositionBounds.width() == 0 || compositionBounds.height() == 0) {
            return
        }
        if (width == 0 || height == 0) {
            return
        }
        // Scale is recomputed only when the view size changes. The zero checks above also keep the
        // ratio calculations from dividing by zero.
        if (width == lastWidth && height == lastHeight) {
            return
        }

        lastWidth = width
        lastHeight = height

        val targetRatio = compositionBounds.width().toFloat() / compositionBounds.height()
        val viewRatio = width.toFloat() / height

        // Example: a composition of 100 by 50 (ratio 2) in a 300 by 100 view (ratio 3) gives
        // scaleX 1.5 and scaleY 1. Equal ratios leave the previous scales unchanged.
        if (viewRatio > targetRatio) {
            scaleX = viewRatio / targetRatio
            scaleY = 1f
        } else if (viewRatio < targetRatio) {
            scaleX = 1f
            scaleY = targetRatio / viewRatio
        }
    }

    private fun decodeDataUrl(asset: LottieImageAsset): Bitmap? {
        val url = asset.fileName
        // Requires a data: prefix and base64, after the start; the payload is everything after the
        // first comma. Any other file name returns null.
        return if (url.startsWith("data:") && url.indexOf("base64,") > 0) {
            try {
                val commaIndex = url.indexOf(',')
                val base64 = url.substring(commaIndex + 1)
                val byteArray = Base64.decode(base64, 0)
                BitmapFactory.decodeByteArray(byteArray, 0, byteArray.size)
            } catch (e: IllegalArgumentException) {
                Log.w(TAG, "data URL did not have correct base64 format.", e)
                null
            }
        } else {
            null
        }
    }

    override fun reset() {
        animation?.release2()
        animation = null
    }

    override fun start() {
        animation?.processCommands()
        invalidate()
    }

    // Stretches the view when its aspect ratio differs from the composition's.
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // updateScale runs after the frame is drawn, so the first frame at a new size still uses
        // the old scale.
        updateScale()
    }
}
