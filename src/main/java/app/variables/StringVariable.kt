/*
 * Holds a mutable string plus its constructed value for reset. reset and copyValueFrom change it
 * only through setValue, and copyForScene goes through the constructor.
 */
package app.variables

import app.expression.ast.DataType

class StringVariable(
    namespace: String,
    name: String,
    value: String,
    persistent: Boolean,
    alias: String? = null,
    description: String? = null,
    scopeId: String? = null
) : Variable<String>(namespace, name, DataType.STRING, persistent, alias, description, scopeId) {

    private var currentValue: String = value

    private val storedValue: String = value

    override val value: String get() = currentValue

    override fun reset() {
        setValue(storedValue)
    }

    override fun copyValueFrom(other: Variable<*>) {
        // A variable of another type is ignored silently, leaving this value and its listeners
        // untouched.
        if (other is StringVariable) {
            setValue(other.currentValue)
        }
    }

    fun setValue(value: String) {
        if (value == currentValue) return
        currentValue = value
        listeners.notifyChanged()
    }

    override fun copyForScene(sceneId: String, namespace: String, name: String): StringVariable {
        return StringVariable(
            namespace = namespace,
            name = name,
            value = currentValue,
            persistent = persistent,
            scopeId = this.name,
            description = sceneId
        )
    }
}
