/*
 * Sealed base for objects that produce a layer kind, possibly null.
 */
package app.interaction.effect

import app.layer.SealedLayerKind

sealed class ResponseFactory {

    abstract fun create(): SealedLayerKind?
}
