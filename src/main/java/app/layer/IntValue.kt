/*
 * Wraps an Int as one kind of SealedLayerKind.
 */
package app.layer

class IntValue(val value: Int) : SealedLayerKind()
