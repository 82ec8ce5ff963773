/*
 * Property access on a target. Without a target, it takes the operator's position and records
 * LAYER_REQUIRED at the operator's start.
 */
package formula.ast

import io.vallavo.core.utils.append

class PropertyNode(val target: ExpressionNode?, private val operator: OperatorNode, val property: IdentifierNode?)
    : ExpressionNode(NodeType.PROPERTY, target?.position ?: operator.position, null, arrayOf(target, operator, property)) {

    init {
        if( target == null ) {
            errors.append(app.expression.ExpressionError.create(operator.start, "LAYER_REQUIRED"))
        }
    }

    override fun toString(): String = "$target$property"
}
