/*
 * Picks a ResourceDrawable subclass from the resource id's extension, matched case-insensitively.
 * Animated GIFs become GifDrawable. SVGs are rasterized by BitmapSvgDrawable when their markup is
 * long or uses certain features, and are otherwise drawn as vectors. Everything else, including
 * single-frame or unreadable GIFs, falls through to ScaledBitmapDrawable.
 */
package io.vallavo.engine.play.drawable

import android.util.Log
import app.layer.Layer
import io.vallavo.core.utils.PPIOUtils
import io.vallavo.engine.manager.PieFileProvider
import java.io.IOException
import java.util.Locale

class DefaultDrawableFactory(
    private val maxSize: Int,
    private val imageDiskCache: PPImageDiskCache
) : DrawableFactory {
    companion object {

        private const val maxSvgStringSize = 4000
    }

    /**
     * Any one condition sends the SVG down the bitmap path: more than 4000 characters, or the text
     * filter, radialGradient or mask-type anywhere in the markup, even inside comments or
     * attribute values.
     */
    private fun hasComplexFeatures(s: String): Boolean {
        return (
            s.length > maxSvgStringSize ||
                s.contains("filter") ||
                s.contains("radialGradient") ||
                s.contains("mask-type")
            )
    }

    override fun create(
        resourceProvider: PieFileProvider,
        resourceId: String,
        layer: Layer,
        f: Float
    ): ResourceDrawable {
        if (resourceId.lowercase(Locale.getDefault()).endsWith("gif")) {
            val loopCount =
                try {
                    GifDecoder.readLoopCount(resourceProvider.openStream(resourceId))
                } catch (exception: IOException) {
                    Log.w(TAG, "Failed to get gif information")
                    -1
                }
            // -1 marks a single frame or a failed read.
            if (loopCount >= 0) {
                return GifDrawable(resourceId, resourceProvider, loopCount, imageDiskCache, maxSize)
            }
        }
        if (resourceId.lowercase(Locale.getDefault()).endsWith("svg")) {
            val svgString = PPIOUtils.toString(resourceProvider.openStream(resourceId))
            if (hasComplexFeatures(svgString)) {
                return BitmapSvgDrawable(resourceId, svgString, imageDiskCache, maxSize, layer, f)
            }
            return VectorSvgDrawable(resourceId, svgString)
        }
        return ScaledBitmapDrawable(resourceId, resourceProvider, imageDiskCache, maxSize)
    }
}

private const val TAG = "j"
