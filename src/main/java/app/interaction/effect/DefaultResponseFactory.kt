package app.interaction.effect

import app.layer.DefaultLayerKind
import app.layer.SealedLayerKind

/**
 * Factory that always produces a new [DefaultLayerKind].
 */
object DefaultResponseFactory : ResponseFactory() {
    /**
     * Each call returns a new instance, so none is ever shared.
     */
    override fun create(): SealedLayerKind = DefaultLayerKind()
}
