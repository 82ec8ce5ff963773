/*
 * Parses an expression string entirely inside the constructor, feeding lexer tokens into a
 * TreeBuilder. An opening parenthesis pushes the current builder onto groupStack and starts a new
 * one that takes the name already collected, so "f(" becomes a call. A closing parenthesis builds
 * the group and re-adds the result as a single token to the enclosing builder. When a builder
 * rejects a token, flush completes it into output and the token is retried on a fresh builder. One
 * output node becomes root. Otherwise all nodes are wrapped in an ExprListNode.
 */
package app.expression

import formula.ast.ExprListNode
import formula.ast.IdentifierNode
import formula.ast.Node
import formula.ast.OperatorNode

internal class ExpressionParser2(exprStr: String) {
    private val tokenizer = Lexer(exprStr)
    private val groupStack = mutableListOf<TreeBuilder>()
    private val output = ArrayList<Node>()

    var root: Node? = null
        private set

    private var current: TreeBuilder = TreeBuilder()

    init {
        loop@ while (tokenizer.hasNext) {
            when (val token = tokenizer.nextToken()) {
                null -> break@loop
                else -> addToken(token)
            }
        }
        flush()
        // If there are several top-level nodes, the list is kept, but an UNEXPECTED_CHARACTER
        // error is recorded at the start of the second node, naming the character found there.
        if (output.size == 1) {
            root = output[0]
        } else {
            root = ExprListNode(output.toTypedArray())
            if (output.size > 1) {
                val ch = exprStr[output[1].start]
                root!!.errors.add(ExpressionError.create(output[1].start, "UNEXPECTED_CHARACTER", ch.toString()))
            }
        }
        if (groupStack.isNotEmpty()) {
            throw ParseException2("Parenthesis not closed")
        }
        current.build(null)
    }

    private fun flush() {
        // Closes every group that is still open without a closing operator before the current
        // builder is finished.
        while (groupStack.size > 0) {
            closeGroup(null)
        }
        val node = current.build(null)
        if (node != null) {
            output.add(node)
        }
        current = TreeBuilder()
    }

    private fun closeGroup(l1: OperatorNode?) {
        var node = current.build(l1)
        current = groupStack.removeAt(groupStack.lastIndex)
        if (node != null) {
            addToken(node)
        }
    }

    private fun addToken(o1: Node) {
        when (o1) {
            is OperatorNode -> {
                if (o1.symbol == ")") {
                    // Without a receiver, a stray ")" ends the current expression and is kept as
                    // its own output node, which later produces the multiple-node error.
                    if (current.hasReceiver()) {
                        closeGroup(o1)
                    } else {
                        flush()
                        output.add(o1)
                    }
                    return
                } else if (o1.symbol == "(") {
                    openGroup(o1, current.takeName())
                    return
                }
            }
            else -> {}
        }
        if (!current.accept(o1)) {
            flush()
            // The token is stored as a bare output node only when even a fresh builder rejects it.
            if (!current.accept(o1)) {
                output.add(o1)
            }
        }
    }

    private fun openGroup(l1: OperatorNode, f: IdentifierNode?) {
        groupStack.add(current)
        current = TreeBuilder(f, l1)
    }

}
