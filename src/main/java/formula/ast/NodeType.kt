package formula.ast

enum class NodeType {
    /**
     * Type used by ErrorNode for characters that could not be parsed.
     */
    NOT_PARSED,
    EXPR_LIST, //리스트로 묶어서 넘겨주는 노드
    OPERATOR, //연산자 타입
    IDENTIFIER,

    //Value = 단순값
    NUMBER,
    STRING,
    COLOR,
    VARIABLE,

    PARENTHESIS,
    BINARY, UNARY, LAYER, PROPERTY,

    FUNCTION

}
