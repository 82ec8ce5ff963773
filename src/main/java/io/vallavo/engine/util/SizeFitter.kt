/*
 * Both methods change the given Size2 in place and return nothing.
 */
package io.vallavo.engine.util

import app.layout.Size2

/**
 * Size fitting for previews.
 */
object SizeFitter {
    /** Shrinks one side of size so that width / height equals ratio and the result fits inside it. */
    fun fitToAspectRatio(size: Size2, ratio: Float) {
        // Example: 200x100 with ratio 1 has 2 > 1, so the width becomes 100, giving 100x100.
        if (size.width / size.height > ratio) {
            size.width = size.height * ratio
        } else {
            size.height = size.width / ratio
        }
    }

    /** Scales size uniformly to the largest size that fits inside width x height. */
    fun scaleToFit(size: Size2, width: Float, height: Float) {
        // The smaller factor wins. Example: 100x50 into 400x400 gives min(4, 8) = 4, so the result
        // is 400x200.
        val scale = minOf(width / size.width, height / size.height)
        size.width *= scale
        size.height *= scale
    }
}
