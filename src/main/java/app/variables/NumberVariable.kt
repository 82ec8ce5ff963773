/*
 * Holds a mutable float and keeps the constructed value aside for reset. setValue is the one place
 * that changes it and fires the listeners, and reset and copyValueFrom both route through it.
 */
package app.variables

import app.expression.ast.DataType
import app.model.enums.MeasureUnit

class NumberVariable(
    namespace: String,
    name: String,
    value: Float,
    persistent: Boolean,
    alias: String? = null,
    description: String? = null,
    scopeId: String? = null
) : Variable<Float>(namespace, name, DataType.NUMBER, persistent, alias, description, scopeId) {

    /**
     * Always NONE; no unit is stored.
     */
    val unit: MeasureUnit get() = MeasureUnit.NONE

    private var currentValue: Float = value

    private val storedValue: Float = value

    override val value: Float get() = currentValue

    override fun reset() {
        setValue(storedValue)
    }

    override fun copyValueFrom(other: Variable<*>) {
        if (other is NumberVariable) {
            setValue(other.currentValue)
        }
    }

    fun setValue(value: Float) {
        // Float equality here follows IEEE rules, so setting NaN notifies every time, while
        // switching between 0f and -0f notifies nothing.
        if (value == currentValue) return
        currentValue = value
        listeners.notifyChanged()
    }

    override fun copyForScene(sceneId: String, namespace: String, name: String): NumberVariable {
        return NumberVariable(
            namespace = namespace,
            name = name,
            value = currentValue,
            persistent = persistent,
            scopeId = this.name,
            description = sceneId
        )
    }
}
