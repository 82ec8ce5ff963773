/*
 * Compares two expressions with a Comparison operator. isSatisfied chooses how to evaluate them
 * from their declared data types. Numbers use compareFloats, strings and colors use
 * compareStrings, and layers use reference identity. A null on either side makes the condition
 * false, and so does any unsupported left type.
 */
package ui.animation.condition

import app.expression.ast.DataType
import app.expression.ast.Expression
import app.expression.ast.ValueConverter
import app.model.enums.Comparison

class ComparisonCondition(
    private val operator: Comparison,
    private val left: Expression,
    private val right: Expression
) : Condition {

    private fun compareValues(): Boolean {
        val leftVal = left.evaluateColor()
        val rightVal = right.evaluateColor()
        // Colors are compared through their hex strings, so every operator acts on that text.
        return if (leftVal != null && rightVal != null) {
            operator.compareStrings(leftVal.toHex(), rightVal.toHex())
        } else {
            false
        }
    }

    private fun compareLayers(): Boolean {
        val layer = left.evaluateLayer()
        val otherLayer = right.evaluateLayer()
        // Only EQ and NEQ apply to layers, tested by reference; every other operator yields false.
        return layer != null && otherLayer != null &&
            (if (operator == Comparison.EQ) layer === otherLayer else operator == Comparison.NEQ && layer !== otherLayer)
    }

    private fun compareNumbers(): Boolean {
        val a = left.evaluateNumber()
        val b = right.evaluateNumber()
        return if (a != null && b != null) operator.compareFloats(a, b) else false
    }

    private fun compareStrings(): Boolean {
        val a = left.evaluateString()
        val b = right.evaluateString()
        return if (a != null && b != null) operator.compareStrings(a, b) else false
    }

    private fun compareStringsAsNumbers(): Boolean {
        val sA = left.evaluateString()
        val sB = right.evaluateString()
        return if (sA != null && sB != null) {
            val a = ValueConverter.parseNumber(sA)
            val b = ValueConverter.parseNumber(sB)
            // Both sides are read as strings and parsed. If either fails to parse, the original
            // strings are compared as text instead.
            if (a != null && b != null) operator.compareFloats(a, b) else operator.compareStrings(sA, sB)
        } else {
            false
        }
    }

    private fun compareStringsAsText(): Boolean {
        val a = left.evaluateString()
        val b = right.evaluateString()
        return if (a != null && b != null) operator.compareStrings(a, b) else false
    }

    override fun isSatisfied(): Boolean = when (left.dataType) {
        DataType.NUMBER -> when (right.dataType) {
            DataType.STRING -> compareStringsAsNumbers()
            else -> compareNumbers()
        }
        DataType.STRING -> when (right.dataType) {
            DataType.NUMBER -> compareStringsAsNumbers()
            DataType.COLOR -> compareStringsAsText()
            else -> compareStrings()
        }
        DataType.COLOR -> when (right.dataType) {
            DataType.STRING -> compareStringsAsText()
            else -> compareValues()
        }
        // A layer on the left is compared as a layer whatever the right side's type.
        DataType.LAYER -> compareLayers()
        else -> false
    }
}
