/*
 * Wraps a Boolean as one kind of SealedLayerKind, read through isEnabled.
 */
package app.layer

class FlagValue(private val enabled: Boolean) : SealedLayerKind() {
    fun isEnabled(): Boolean = enabled
}
