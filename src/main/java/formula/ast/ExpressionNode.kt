package formula.ast

/**
 * 모든 타입은 계산될 수 있다.
 * 하위 타입은 TokenNode 와 CompositeNode 가 있다.
 * - Parenthesis Node 는 하위 Expression 이 존재하므로 CompositeNode 를 상속받는다.
 **/
abstract class ExpressionNode(nodeType: NodeType, position:Int, fullText:String?, children:Array<Node?>?) : Node(nodeType, position, fullText, children)
