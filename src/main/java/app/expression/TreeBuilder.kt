package app.expression

import formula.ast.BinaryNode
import formula.ast.ExpressionNode
import formula.ast.FunctionNode
import formula.ast.IdentifierNode
import formula.ast.Node
import formula.ast.OperatorNode
import formula.ast.ParenthesisNode
import formula.ast.PropertyNode
import formula.ast.UnaryNode
import formula.ast.VariableNode
import io.vallavo.core.utils.Logger

/**
 * Helper construct building a tree that properly
 * handles operator precedence.
 */
class TreeBuilder(
    private val name: IdentifierNode? = null,
    private val receiver: OperatorNode? = null) {

    /**
     * A dot waiting for its property name; it is resolved by the next accepted node or by a flush.
     */
    private var pendingDot: OperatorNode? = null
    private val operands = mutableListOf<Node>()
    /**
     * Entries are null where an argument is empty, such as the first one in f(,x).
     */
    private val args = mutableListOf<ExpressionNode?>()
    private val commas = mutableListOf<OperatorNode>()

    fun hasReceiver(): Boolean {
        return receiver != null
    }

    /**
     * Reuses a trailing variable as the function name, so in foo( the operand foo becomes the
     * call's name.
     */
    fun takeName(): IdentifierNode? {
        val last = peekOperand()
        return if (last is VariableNode) {
            operands.removeAt(operands.lastIndex)
            last.identifier
        } else {
            null
        }
    }

    private fun flushOperands(): ExpressionNode? {
        if (pendingDot != null) {
            // A dangling dot, as in "a.", becomes a PropertyNode with a null property before the
            // tree is built.
            attachPendingDot(null)
        }
        var result: ExpressionNode? = null
        if (operands.isNotEmpty()) {
            val grouped = groupCalls(operands)
            result = buildRange(grouped, 0, grouped.size)
            operands.clear()
        }
        return result
    }

    private fun attachPendingDot(node: Node?): Boolean {
        val dot = pendingDot!!
        pendingDot = null
        // The base is null when there is no preceding expression, as in ".x" or "1 + .x".
        val base = if (peekOperand() is ExpressionNode) {
            operands.removeAt(operands.lastIndex) as ExpressionNode
        } else {
            null
        }
        val property = node as? IdentifierNode
        operands.add(PropertyNode(base, dot, property))
        // Only an identifier is consumed as the property; any other node still goes through accept
        // after the incomplete PropertyNode is pushed.
        return property != null
    }

    /**
     *  This groups list like:
     *  [+, -, σ._y]
     *  into
     *  [+, -σ._y]
     */
    private fun groupCalls(input: List<Node>): List<Node> {
        val result = mutableListOf<Node>()
        var currentIndex = 0
        while (currentIndex < input.size) {
            val current = input[currentIndex]
            val next = if (currentIndex < input.size - 1) {
                input[currentIndex+1]
            } else null
            val previous = if (currentIndex == 0) null else {
                input[currentIndex-1]
            }
            // A unary operator must start the list or follow another operator: [5, -, 3] stays
            // binary, while [-, 3] becomes [-3].
            if (current is OperatorNode
                    && current.isUnary()
                    && (previous == null || previous is OperatorNode)
                    && next is ExpressionNode) {
                result.add(UnaryNode(current, next))
                // Skip the next one as it has already been consumed.
                currentIndex++
            } else {
                result.add(current)
            }
            currentIndex++
        }
        return result
    }

    private fun peekOperand(): Node? = operands.lastOrNull()

    fun accept(node: Node): Boolean {
        // Checked before identifiers are wrapped in VariableNode, so "a.b" gives PropertyNode(a,
        // ., b).
        if (pendingDot != null && attachPendingDot(node)) {
            return true
        }
        when (node) {
            is OperatorNode -> when (node.symbol) {
                "," -> return if (name != null) {
                    args.add(flushOperands())
                    commas.add(node)
                    true
                } else {
                    // Break the build as it has reached the end of an expression.
                    false
                }
                "." -> {
                    pendingDot = node
                    return true
                }
                else -> return if (node.isBinary()) {
                    operands.add(node)
                    true
                } else {
                    // Returning false tells the caller to stop feeding nodes here; parentheses and
                    // other non-operator symbols land here.
                    false
                }
            }
            // Operators and parentheses are added to the root and never dive into it.
            is ExpressionNode -> {
                val lastOperand = peekOperand()
                if (lastOperand !is ExpressionNode) {
                    operands.add(node)
                } else {
                    // Two expressions in a row end this builder rather than joining.
                    return false
                }
            }
            is IdentifierNode -> return accept(VariableNode(node))
            else -> return false
        }
        return true
    }

    private fun matchesOperator(node: Node, targetPrecedence: Int?): Boolean {
        // A null target matches every operator.
        return node is OperatorNode &&
                (targetPrecedence == null ||
                        node.precedence == targetPrecedence)
    }

    /**
     * Builds an expression tree from the nodes between [start] and [end].
     * The precedences of [OperatorNode.precedences] are tried in order; the rightmost
     * operator of the first precedence found becomes the root and both sides are
     * built recursively. For instance, if `+` comes first in that order:
     *
     *   5.foo ^ 2 + 4 % 2
     *
     * - This will be constructed into a [BinaryNode] where:
     *   - The `+` operator is the topmost node.
     *   - The left-hand side (LHS) is `5.foo ^ 2`.
     *   - The right-hand side (RHS) is `4 % 2`.
     *
     * @param operands The sequence of nodes (e.g., numbers, expressions).
     * @param start The start index of the operands list.
     * @param end The end index of the operands list.
     * @return The built tree, or null if none could be built.
     */
    private fun buildRange(operands: List<Node>, start: Int, end: Int): ExpressionNode? {
        // Step 1: Handle 1 or less elements (base cases).
        if (end - start == 0) return null
        if (end - start == 1) {
            val result = operands[start]
            return when (result) {
                is ExpressionNode -> result
                is OperatorNode -> BinaryNode(result, null, null)
                else -> {
                    Logger.warn("Unexpected code branch ${result.typeName}")
                    null
                }
            }
        }

        // Step 2: Find operators with precedence.
        for (targetPrecedence in OperatorNode.getPrecedences()) {
            // Scanning right to left splits same-precedence chains at the last operator, so "8 - 3
            // - 2" builds as (8 - 3) - 2.
            for (operatorIndex in end - 1 downTo start) {
                val node = operands[operatorIndex]
                if (matchesOperator(node, targetPrecedence)) {
                    // Recursively build left and right subtrees.
                    return buildBinary(operands, start, end, operatorIndex)
                }
            }
        }

        // Reached when a range of two or more nodes holds no operator.
        return null
    }

    private fun buildBinary(
        operands: List<Node>,
        start: Int,
        end: Int,
        lastOfPrecedence: Int
    ): ExpressionNode {
        val operator = operands[lastOfPrecedence] as OperatorNode

        // The operator at lastOfPrecedence becomes the root of the subtree.
        val lhs = buildRange(operands, start, lastOfPrecedence)
        // Either side is null when the operator sits at the edge of the range, as in "5 +".
        val rhs = buildRange(operands, lastOfPrecedence + 1, end)
        return BinaryNode(operator, lhs, rhs)
    }

    fun build(closingParen: OperatorNode? = null): ExpressionNode? {
        if (name == null) {
            val result = flushOperands()
            return if (receiver == null) {
                result
            } else {
                // "()" yields a ParenthesisNode with a null inner expression.
                ParenthesisNode(receiver, result, closingParen)
            }
        }
        val lastArg = flushOperands()
        // A trailing comma adds no empty argument: "f(a,)" gives args [a] and one comma.
        if (lastArg != null) {
            args.add(lastArg)
        }
        // A named builder needs an opening parenthesis as its receiver.
        return FunctionNode(name, receiver!!, FunctionArguments(args, commas), closingParen)
    }
}
