package app.layer

/**
 * Boolean variant of SealedLayerKind; the flag is fixed at construction.
 */
internal class FlagValue(private val enabled: Boolean) : SealedLayerKind() {
    fun isEnabled(): Boolean = enabled
}
