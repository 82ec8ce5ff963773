/*
 * Rebuilds the flat token order of a call: the prefix, then the values separated by commas, then
 * the suffix. Values [a, b] with one comma give a , b, and with two commas they give a , b , with
 * the trailing comma kept.
 */
package app.expression

import formula.ast.ExpressionNode
import formula.ast.Node
import formula.ast.OperatorNode

class FunctionArguments(val values: List<ExpressionNode?>, val commas: List<OperatorNode>) {
    fun interleaveWith(prefix: List<Node>, suffix: List<Node>): List<Node?> {
        val list = ArrayList<Node?>()
        for (node in prefix) {
            list.add(node)
        }
        var i = 0
        val size = values.size
        if (size > 0) {
            do {
                val j = i + 1
                if (i > 0) {
                    list.add(commas[i - 1])
                }
                list.add(values[i])
                i = j
            } while (j < size)
        }
        // Equal counts mean one comma follows the last value.
        if (commas.isNotEmpty() && commas.size == values.size) {
            list.add(commas[commas.size-1])
        }
        for (node in suffix) {
            list.add(node)
        }
        return list
    }
}
