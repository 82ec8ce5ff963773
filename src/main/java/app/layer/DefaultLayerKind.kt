/*
 * Gives SealedLayerKind a concrete subclass that carries no state.
 */
package app.layer

class DefaultLayerKind : SealedLayerKind()
