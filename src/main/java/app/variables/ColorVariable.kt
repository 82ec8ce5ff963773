/*
 * Holds a mutable colour next to the colour it was built with, so reset can restore it. Every
 * change goes through setValue, which notifies listeners only when the new colour differs from the
 * current one.
 */
package app.variables

import app.expression.ast.DataType
import app.layout.Color2

class ColorVariable(
    namespace: String,
    name: String,
    value: Color2,
    persistent: Boolean,
    alias: String? = null,
    description: String? = null,
    scopeId: String? = null
) : Variable<Color2>(namespace, name, DataType.COLOR, persistent, alias, description, scopeId) {

    private var currentValue: Color2 = value
    private val storedValue: Color2 = value

    override val value: Color2 get() = currentValue

    override fun reset() {
        setValue(storedValue)
    }

    override fun copyValueFrom(other: Variable<*>) {
        if (other is ColorVariable) {
            setValue(other.currentValue)
        }
    }

    fun setValue(value: Color2) {
        if (value == currentValue) return
        currentValue = value
        listeners.notifyChanged()
    }

    /**
     * The copy starts from the current colour, which also becomes its reset value. It counts as
     * scoped because scopeId and description are both set.
     */
    override fun copyForScene(sceneId: String, namespace: String, name: String): ColorVariable {
        return ColorVariable(
            namespace = namespace,
            name = name,
            value = value,
            persistent = persistent,
            scopeId = this.name,
            description = sceneId
        )
    }
}
