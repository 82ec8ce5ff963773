/*
 * Single lookup that PPPie.openSceneThumbnail passes straight through.
 */
package io.vallavo.engine.manager

import java.io.InputStream

/**
 * Opens a pie's scene thumbnails by thumbnail id; null when there is none.
 */
interface ThumbnailProvider {
    fun openThumbnail(thumbnailId: String): InputStream?
}
