/*
 * Three ways to reach one resource id: a File, an opened stream, or an optional preview Bitmap.
 */
package io.vallavo.engine.play.media

import android.graphics.Bitmap
import java.io.File
import java.io.InputStream

/**
 * Gives the players (video, audio, Lottie) and savePie the pie's media files by resource id.
 */
interface MediaProvider {
    fun getFile(resourceId: String): File

    fun open(resourceId: String): InputStream

    /**
     * A still shown until the player is ready, or null when there is none.
     */
    fun loadPreview(resourceId: String): Bitmap?
}
