/*
 * Turns a parsed formula tree into an evaluable Expression tree by recursing over node types.
 * Literals, layers and variables become leaf expressions. Operators and named functions are all
 * resolved through the variable environment's callFunction, using the operator symbol or function
 * name as the key. Layer and variable lookups are scoped by the observer's namespace, and the same
 * observer is passed to every built expression. Incomplete or unresolvable nodes abort the whole
 * compile with an AnimationException.
 */
package app.expression

import app.expression.ast.ColorExpression
import app.expression.ast.ErrorObserver
import app.expression.ast.Expression
import app.expression.ast.LayerExpression
import app.expression.ast.NumberExpr
import app.expression.ast.PropertyExpr
import app.expression.ast.PropertyRegistry
import app.expression.ast.ScopeResolver
import app.expression.ast.StringExpr
import app.expression.ast.VariableExpression
import app.variables.VariableEnvironment
import formula.ast.BinaryNode
import formula.ast.ColorNode
import formula.ast.ExpressionNode
import formula.ast.FunctionNode
import formula.ast.LayerNode
import formula.ast.NumberNode
import formula.ast.ParenthesisNode
import formula.ast.PropertyNode
import formula.ast.StringNode
import formula.ast.UnaryNode
import formula.ast.VariableNode
import ui.animation.AnimationException

object ExpressionCompiler {
    /**
     * Dispatches on the concrete node type, and any type not listed here throws, so a new node
     * kind needs its own branch.
     */
    private fun compileNode(
        node: ExpressionNode,
        varTable: VariableEnvironment,
        layerRefReader: ScopeResolver,
        observer: ErrorObserver
    ): Expression {
        val expression: Expression
        if (node is NumberNode) {
            expression = NumberExpr(node.number, observer)
        } else if (node is StringNode) {
            expression = StringExpr(node.value, observer)
        } else if (node is ColorNode) {
            val color = node.color ?: throw AnimationException("Invalid color: " + node.text)
            expression = ColorExpression(color, observer)
        } else if (node is LayerNode) {
            // The layer is resolved by namespace and name at compile time, so a missing layer
            // fails here rather than during evaluation.
            val resolvedLayer =
                layerRefReader.resolveLayer(observer.namespace, node.layerName) ?: throw AnimationException("No layer with name " + observer.namespace + " " + node.layerName)
            expression = LayerExpression(resolvedLayer, observer)
        } else if (node is PropertyNode) {
            // Goes through the nullable compile entry point, which returns null for a missing
            // target, and that null is then reported as a missing layer.
            val layerExpr = compile(node.target, varTable, layerRefReader, observer)
                ?: throw AnimationException("Layer is missing: " + node.text)
            val propertyName: String = node.property?.identifier ?: throw AnimationException("Property name is missing: " + node.text)
            // The property's value type comes from the registry, and names the registry does not
            // know are rejected here.
            val propertyType = PropertyRegistry.typeOf(propertyName)
                ?: throw AnimationException("Invalid property name: $propertyName")
            expression = PropertyExpr(layerExpr, propertyName, propertyType, observer)
        } else if (node is VariableNode) {
            expression = VariableExpression(varTable.getVariable(observer.namespace, node.name), observer)
        } else if (node is UnaryNode) {
            // A unary operator is compiled as a one-argument call to the function named by its
            // symbol, for example "-" with one operand.
            val operandExpr = compileNode(node.value, varTable, layerRefReader, observer)
            expression = varTable.callFunction(node.operator.symbol, listOf(operandExpr), observer)
        } else if (node is BinaryNode) {
            // Both sides must be present before either is compiled, so a half-written expression
            // such as "1 +" fails without building the left side.
            val leftNode = node.left ?: throw AnimationException("Incomplete binary operation: " + node.text)
            val rightNode = node.right ?: throw AnimationException("Incomplete binary operation: " + node.text)
            val leftExpr = compileNode(leftNode, varTable, layerRefReader, observer)
            val rightExpr = compileNode(rightNode, varTable, layerRefReader, observer)
            expression = varTable.callFunction(node.operator.symbol, listOf(leftExpr, rightExpr), observer)
        } else if (node is FunctionNode) {
            val args = ArrayList<Expression>()
            for (arg in node.arguments) {
                // One null argument, such as the gap left by a doubled comma, fails the whole call
                // instead of being skipped.
                if (arg == null) {
                    throw AnimationException("Function argument is missing: " + node.text)
                }
                args.add(compileNode(arg, varTable, layerRefReader, observer))
            }
            expression = varTable.callFunction(node.functionName.identifier, args, observer)
        } else if (node is ParenthesisNode) {
            // Parentheses add no node of their own, and the inner expression is returned directly.
            val inner = node.content ?: throw AnimationException("Empty parenthesis")
            expression = compileNode(inner, varTable, layerRefReader, observer)
        } else {
            throw AnimationException("Unhandled node type: $node")
        }
        return expression
    }

    /**
     * Null input yields null instead of an error, so callers can pass optional subtrees.
     */
    fun compile(
        node: ExpressionNode?,
        varTable: VariableEnvironment,
        layerRefReader: ScopeResolver,
        observer: ErrorObserver
    ): Expression? = node?.let { compileNode(it, varTable, layerRefReader, observer) }
}
