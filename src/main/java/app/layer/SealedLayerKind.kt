/*
 * Sealed root for layer kinds; DefaultLayerKind extends it.
 */
package app.layer

sealed class SealedLayerKind
