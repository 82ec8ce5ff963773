package app.layer

/**
 * Integer variant of SealedLayerKind; the value is fixed at construction.
 */
internal class IntValue(private val value: Int) : SealedLayerKind() {
    fun getValue(): Int = value
}
