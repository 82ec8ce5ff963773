/*
 * Holds one loaded pie. loadFonts asks fontProvider for every model font and records the failures
 * in missingFonts, and checksum hashes the model text once, on first read.
 */
package io.vallavo.engine.manager

import io.vallavo.core.model.PPPieModel
import io.vallavo.engine.play.drawable.ResourceHost
import io.vallavo.engine.play.font.PPFontProvider
import io.vallavo.engine.play.media.MediaProvider
import java.io.InputStream
import java.security.MessageDigest

/**
 * A loaded prototype: its model text and parsed model, with the providers that serve its images,
 * media, fonts and scene thumbnails.
 */
class PPPie(
    val modelString: String,
    val model: PPPieModel,
    val drawableProvider: ResourceHost,
    val mediaProvider: MediaProvider,
    val fontProvider: PPFontProvider,
    private val thumbnailProvider: ThumbnailProvider,
) {
    /** PostScript name to display name of each model font that could not be loaded. */
    val missingFonts: MutableMap<String, String?> = LinkedHashMap()

    /** SHA-1 of the model text, in hex; equal texts give equal checksums. */
    val checksum: String by lazy {
        MessageDigest.getInstance("SHA-1").digest(modelString.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }

    fun loadFonts() {
        // Cleared first, so after each call the map holds only that call's failures.
        missingFonts.clear()
        for ((postscriptName, font) in model.fonts) {
            if (!fontProvider.loadFont(postscriptName)) {
                // The display name may be null; the key is still added, so missingFonts is
                // non-empty.
                missingFonts[postscriptName] = font.fullName
            }
        }
    }

    fun openSceneThumbnail(thumbnailId: String): InputStream? = thumbnailProvider.openThumbnail(thumbnailId)
}
