/*
 * Holds override values for variables and layer properties of one component instance, and derives
 * the overrides for nested instances. Layer values are keyed by the layer id joined directly with
 * the property name, and createLayerProvider reads them back with that same join. forChild starts
 * from the child's own overrides and then copies in every entry of this object whose key begins
 * with the child instance id and a slash, with that prefix removed.
 */
package app.action.parser

import app.settings.ValueSource

class Overrides(
    private val variableOverridings : List<VarBinding>,
    private val layerOverridings : List<PropertyOverride>
) {

    // "<layerId><propertyName>" -> value
    private val layerValues = mutableMapOf<String, String>()
    private val variableValues = mutableMapOf<String, String>()

    init {

        // When two entries share a key, the later one wins. A layer "a" with property "bc" and a
        // layer "ab" with property "c" both map to "abc".
        layerOverridings.forEach { layerValues[it.layerId + it.propertyName] = it.value }
        variableOverridings.forEach { variableValues[it.varName] = it.value }
    }

    fun forChild(childInstanceId : String, childOverriding: Overrides): Overrides {

        val derivativeProperty = "$childInstanceId/"

        // If this object has a "componentId" override for the child, the child's own overrides are
        // discarded and only the prefixed entries copied below apply.
        val subset = (if (layerValues.containsKey(childInstanceId + "componentId"))
            Overrides(listOf(), listOf())
        else
            Overrides(childOverriding.variableOverridings, childOverriding.layerOverridings))

        // These entries are written after the child's own, so for child "btn", the key "btn/title"
        // becomes "title" and overrides the child's value for "title".
        layerValues.forEach {
            if (it.key.startsWith(derivativeProperty))
                subset.layerValues[it.key.drop(derivativeProperty.length)] = it.value
        }

        variableValues.forEach {
            if (it.key.startsWith(derivativeProperty))
                subset.variableValues[it.key.drop(derivativeProperty.length)] = it.value
        }

        return subset
    }

    fun createLayerProvider(layerId : String) : ValueSource = object : ValueSource {

        override fun getValue(key: String): String? = layerValues[layerId + key]

        override fun hasValue(key: String): Boolean = layerValues.containsKey(layerId + key)
    }

    fun getVariableValue(varName: String): String? = variableValues[varName]
}
