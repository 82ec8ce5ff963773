package io.vallavo.engine.render

import android.graphics.Bitmap

/**
 * Provide some bitmap buffered for the player to present quickly
 */
interface PreviewProvider {
    /** an optional bitmap for faster placeholder display */
    val previewImage: Bitmap?
}
