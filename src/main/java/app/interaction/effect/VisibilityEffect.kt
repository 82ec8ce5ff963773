/*
 * A factory that returns a new FlagValue holding the fixed visibility flag on every call.
 */
package app.interaction.effect

import app.layer.FlagValue
import app.layer.SealedLayerKind

class VisibilityEffect(
    private val visible: Boolean,
) : ResponseFactory() {

    override fun create(): SealedLayerKind {
        return FlagValue(visible)
    }
}
