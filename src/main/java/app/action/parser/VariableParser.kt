/*
 * Creates variables from JSON according to "evalType". NORMAL or an unrecognized value builds a
 * fresh string, number or color variable, FORMULA builds one that keeps its formula text and
 * ignores any parameter override, and LINK copies an existing scene variable into the given
 * namespace. Every path sets the label position from "x" and "y", defaulting to 0, and visibility
 * from "visible". A bad dataType, an unresolved link or an invalid color raises
 * AnimationException.
 */
package app.action.parser

import app.expression.ast.DataType
import app.settings.JsonMap
import app.variables.ColorVariable
import app.variables.NumberVariable
import app.variables.StringVariable
import app.variables.Variable
import app.variables.VariableRegistry
import io.vallavo.core.utils.ColorParser
import ui.animation.AnimationException

/**
 * varTable may be null, and then every variable is marked to load from the start scene.
 * ignoreVisibility forces showLabel to false on every parsed variable.
 */
internal class VariableParser(
    private val varTable: VariableRegistry?,
    private val ignoreVisibility: Boolean
) {
    private fun parseLink(json: JsonMap, namespace: String): Variable<*> {
        val name = JsonValues.getRequiredString(json, "name")
        val sceneId = JsonValues.getRequiredString(json, "sceneId")
        val varName = JsonValues.getRequiredString(json, "linkVarName")
        // With no registry, every link fails with the not-found error, because nothing can be
        // looked up.
        val linkedVar = varTable?.getSceneVariable(sceneId, varName)
            ?: throw AnimationException("Variable not found for link: $sceneId.$varName $name")
        // The label position and showLabel below are set on the value returned by copyForScene,
        // not on linkedVar.
        val variable = linkedVar.copyForScene(sceneId, namespace, name)
        variable.labelX = JsonValues.getFloat(json, "x", 0f)!!
        variable.labelY = JsonValues.getFloat(json, "y", 0f)!!
        variable.showLabel = if (ignoreVisibility) false else JsonValues.getBoolean(json, "visible", false)!!
        return variable
    }


    private fun parseVariable(
        json: JsonMap,
        namespace: String,
        parameterValue: String?
    ): Variable<*> {
        val name = JsonValues.getRequiredString(json, "name")
        val dataType = JsonValues.getString(json, "dataType", null)
            ?.takeIf { it.isNotEmpty() }
            ?.let { runCatching { DataType.valueOf(it) }.getOrNull() }
            ?: throw AnimationException("Json object doesn't have the field: dataType")
        // Only a missing registry makes the variable load from the start scene.
        val loadFromStartScene = if (varTable == null) true else false
        // The formula is kept only when evalType is "FORMULA"; a NORMAL variable gets null even if
        // a "formula" field is present.
        val formula =
            if (JsonValues.getString(json, "evalType", null) == "FORMULA") JsonValues.getString(
                json,
                "formula",
                null
            ) else null
        val variable: Variable<*> = when (dataType) {
            DataType.STRING -> {
                // A parameter value replaces the stored "value"; for example, a parameter "hello"
                // is used even when "value" holds other text.
                val value = parameterValue ?: JsonValues.getRequiredString(json, "value")
                StringVariable(namespace, name, value, loadFromStartScene, formula)
            }

            DataType.NUMBER -> {
                // The parameter is parsed as a number, and when parseNumber yields null, the
                // stored "value" is used instead.
                val value = parameterValue?.let { JsonValues.parseNumber(it) } ?: JsonValues.getRequiredFloat(
                    json,
                    "value"
                )
                NumberVariable(namespace, name, value, loadFromStartScene, formula)
            }

            DataType.COLOR -> {
                val value = parameterValue ?: JsonValues.getRequiredString(json, "value")
                // An override is parsed the same way as a stored value, so an invalid override
                // throws instead of falling back to "value".
                val color2 = ColorParser.parseColor(value, null)
                    ?: throw AnimationException("Invalid color format: $value")
                ColorVariable(namespace, name, color2, loadFromStartScene, formula)
            }

            else -> throw AnimationException("Unexpected dataType: $dataType")
        }
        variable.labelX = JsonValues.getFloat(json, "x", 0f)!!
        variable.labelY = JsonValues.getFloat(json, "y", 0f)!!
        variable.showLabel = if (ignoreVisibility) false else JsonValues.getBoolean(json, "visible", false)!!
        return variable
    }

    fun parse(json: JsonMap, namespace: String, parameterValue: String?): Variable<*> {
        // An absent evalType defaults to "NORMAL".
        val evalType = JsonValues.getStringOr(json, "evalType", "NORMAL")
        return when (evalType) {
            "NORMAL" -> parseVariable(json, namespace, parameterValue)
            "LINK" -> parseLink(json, namespace)
            "FORMULA" -> parseVariable(json, namespace, null)
            else -> parseVariable(json, namespace, parameterValue)
        }
    }
}
