/*
 * Operator token for the five arithmetic symbols and for other symbols, such as brackets. Each one
 * is classified as binary, unary and by precedence.
 */
package formula.ast

/**
 * 계산 연산자 토큰타입
 *
 **/
class OperatorNode( operator: String, position: Int, fullText: String) : Node(NodeType.OPERATOR, position, fullText, null) {

    companion object {
        private val multiplicativeOperators = listOf( "*", "/", "%")
        private val additiveOperators = listOf( "+", "-" )
        private var precedences = intArrayOf(2,1)
        fun getPrecedences(): IntArray = precedences
        fun isOperator(c:String) = multiplicativeOperators.indexOf(c) >= 0 || additiveOperators.indexOf(c) >= 0
        private val unaryOperators = listOf("-")
    }

    val symbol: String = operator

    /**
     * Multiplicative symbols get 1, additive ones 2, and any other symbol, such as "(", gets 0.
     */
    val precedence: Int = when {
        multiplicativeOperators.indexOf(symbol) >= 0 -> 1
        additiveOperators.indexOf(symbol) >= 0 -> 2
        else -> 0
    }

    fun isBinary() = isOperator(symbol)
    /**
     * Only "-" is unary, so it counts as both unary and binary.
     */
    fun isUnary() = unaryOperators.indexOf(symbol) >= 0

    val operator: String get() = symbol

    override fun toString(): String = symbol
}
