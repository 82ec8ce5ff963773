package formula.ast

/**
 * 토큰은 하나의 Value 데이터를 가진다
 * e.g. NumberNode("10"), StringNode("'ss'")
 **/
abstract class TokenNode(nodeType:NodeType, position:Int, fullText:String) : ExpressionNode(nodeType, position, fullText, null)
