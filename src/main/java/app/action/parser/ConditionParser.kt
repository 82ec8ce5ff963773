/*
 * Builds a composite condition from JSON: parseConditions creates one condition observer from the
 * parent trigger and the "id" field, then turns each object in the named array into a comparison.
 * Each comparison reads an operator, a left operand that must come from a property, variable or
 * formula, and a right operand whose constant form is read in the left operand's data type.
 * Properties are resolved through the layer registry, and variables and formulas through the
 * variable environment, all under the observer's namespace. Malformed input raises
 * AnimationException, except a left operand with an unsupported source, which raises
 * IllegalArgumentException.
 */
package app.action.parser

import app.animation.ColorProperty
import app.animation.FloatProperty
import app.expression.ast.ColorExpression
import app.expression.ast.ConditionObserver
import app.expression.ast.DataType
import app.expression.ast.ErrorObserver
import app.expression.ast.Expression
import app.expression.ast.NumberExpr
import app.expression.ast.NumberPropertyExpr
import app.expression.ast.PropertyExpression
import app.expression.ast.StringExpr
import app.expression.ast.StringPropertyExpr
import app.expression.ast.TriggerObserver
import app.layer.TextElement
import app.model.enums.Comparison
import app.settings.JsonMap
import app.variables.VariableEnvironment
import io.vallavo.core.utils.ColorParser
import ui.animation.AnimationException
import ui.animation.condition.ComparisonCondition
import ui.animation.condition.Condition
import ui.animation.condition.CompositeCondition
import ui.animation.condition.ValueSource

internal class ConditionParser(
    private val layerReader: LayerRegistry, private val varTable: VariableEnvironment
) {
    /**
     * The operator must name a Comparison constant exactly; an absent, empty or misspelled name
     * all give the same missing-field error. The left operand is parsed first because its dataType
     * decides how a CONSTANT right operand is read. A null result from either operand parser
     * throws rather than producing a one-sided comparison.
     */
    private fun parseCondition(json: JsonMap, observer: ConditionObserver): Condition {
        val operator = JsonValues.getString(json, "operator", null)
            ?.takeIf { it.isNotEmpty() }
            ?.let { runCatching { Comparison.valueOf(it) }.getOrNull() }
            ?: throw AnimationException("Json object doesn't have the field: operator")
        val left = parseNumberExpression(JsonValues.getObject(json, "left"), observer)
            ?: throw AnimationException("Empty condition expression")
        val right = parseExpression(JsonValues.getObject(json, "right"), left.dataType, observer)
            ?: throw AnimationException("Empty condition expression")
        return ComparisonCondition(operator, left, right)
    }

    /**
     * NUMBER reads "value" through getNumber and ignores the string read above. STRING and COLOR
     * use that string, which is empty when "value" is absent. A color that cannot be parsed throws
     * instead of using a default, and any other DataType throws.
     */
    private fun parseConstant(json: JsonMap, dataType: DataType): Expression {
        val value = JsonValues.getStringOr(json, "value", "")
        return when (dataType) {
            DataType.NUMBER -> NumberExpr(JsonValues.getNumber(json, "value"))
            DataType.STRING -> StringExpr(value, null)
            DataType.COLOR -> ColorExpression(
                ColorParser.parseColor(value, null)
                    ?: throw AnimationException("Invalid color format: $value"),
                null
            )

            else -> throw AnimationException("Unhandled constant type: $dataType")
        }
    }

    /**
     * The when covers every ValueSource constant without an else, so a new source must get a
     * branch here. Only this path accepts CONSTANT, which is why it needs the left operand's
     * dataType.
     */
    private fun parseExpression(json: JsonMap, dataType: DataType, observer: ErrorObserver): Expression? {
        val type = JsonValues.getString(json, "type", null)?.takeIf { it.isNotEmpty() }
            ?.let { runCatching { ValueSource.valueOf(it) }.getOrNull() }
            ?: throw AnimationException("Json object doesn't have the field: type")
        return when (type) {
            ValueSource.PROPERTY -> parseProperty(json, observer)
            ValueSource.VARIABLE -> JsonValues.getExpression(json, "varName", varTable, layerReader, observer)
            ValueSource.FORMULA -> JsonValues.getExpression(json, "formula", varTable, layerReader, observer)

            ValueSource.CONSTANT -> parseConstant(json, dataType)
        }
    }

    /**
     * The name "text" is special-cased: the layer must be a TextElement, and its textProperty
     * becomes a string expression. Any other name is resolved as a typed property, and only
     * ColorProperty and FloatProperty are supported; other property kinds throw.
     */
    private fun parseProperty(json: JsonMap, observer: ErrorObserver): Expression {
        val propertyName = JsonValues.getRequiredString(json, "propertyName")
        if ("text" == propertyName) {
            val layer = layerReader.getLayer(json, "layerId", observer.namespace)
            val textElement = layer as? TextElement
                ?: throw AnimationException("Text layer required")
            return StringPropertyExpr(textElement.textProperty, observer)
        }
        val property = layerReader.getTypedProperty(json, "layerId", "propertyName", observer.namespace)

        return when (property) {
            is ColorProperty -> PropertyExpression(property, observer)
            is FloatProperty -> NumberPropertyExpr(property, observer)
            else -> throw AnimationException("Unhandled property type: $property")
        }
    }

    /**
     * Same type lookup as parseExpression, but CONSTANT reaches the else branch and throws
     * IllegalArgumentException, so a left operand is never a fixed value.
     */
    private fun parseNumberExpression(json: JsonMap, observer: ConditionObserver): Expression? {
        val type = JsonValues.getString(json, "type", null)
            ?.takeIf { it.isNotEmpty() }
            ?.let { runCatching { ValueSource.valueOf(it) }.getOrNull() }
            ?: throw AnimationException("Json object doesn't have the field: type")
        return when (type) {
            ValueSource.PROPERTY -> parseProperty(json, observer)
            ValueSource.VARIABLE -> JsonValues.getExpression(json, "varName", varTable, layerReader, observer)
            ValueSource.FORMULA -> JsonValues.getExpression(json, "formula", varTable, layerReader, observer)
            else -> throw IllegalArgumentException("Unhandled number expression type: $type")
        }
    }

    fun parseConditions(
        json: JsonMap, arrayKey: String, parentCtx: TriggerObserver
    ): Condition {
        // The observer created from "id" is shared by every comparison parsed from the array.
        val context = parentCtx.createCondition(JsonValues.getRequiredString(json, "id"))
        val composite = CompositeCondition()
        // Comparisons are added in array order; an empty array gives a composite with no children.
        for (obj in JsonValues.getObjectList(json, arrayKey)) {
            composite.addCondition(parseCondition(obj, context))
        }
        return composite
    }
}
