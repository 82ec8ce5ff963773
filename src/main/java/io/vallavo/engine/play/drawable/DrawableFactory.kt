/*
 * Builds the ResourceDrawable for one resource id from its provider, layer and f.
 */
package io.vallavo.engine.play.drawable

import app.layer.Layer
import io.vallavo.engine.manager.PieFileProvider

interface DrawableFactory {
    fun create(
        resourceProvider: PieFileProvider,
        resourceId: String,
        layer: Layer,
        f: Float
    ): ResourceDrawable
}
