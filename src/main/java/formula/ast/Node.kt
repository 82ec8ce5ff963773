/*
 * Base of every tree node: it keeps a type, a position, and either raw text for leaves or child
 * slots for branches. From these it derives the source span and text. Its error list exists before
 * subclass init blocks run, so they can append to it.
 */
package formula.ast

abstract class Node(private val enumType: NodeType,
                    val position: Int,
                    private val fullText: String?,
                    private val children: Array<Node?>? ) {

    /**
     * Branches take the first non-null child's start; leaves skip leading whitespace, so position
     * 5 with text "  x" starts at 7.
     */
    val start = startOf(position, fullText, children)

    /**
     * Leaves end at position plus text length, 8 in that example; branches use the last non-null
     * child's end.
     */
    val end = endOf(position, fullText, children)

    val errors: MutableList<app.expression.ExpressionError> = ArrayList()
    companion object {
        private fun startOf(position:Int, source:String?, children:Array<Node?>?): Int = when {
            children != null -> children.filterNotNull().map { it.start }.firstOrNull() ?: position
            else -> position + leadingSpaces(source)
        }
        private fun endOf(position:Int, source:String?, children:Array<Node?>?): Int = when {
            children != null -> children.filterNotNull().map { it.end }.lastOrNull() ?: position
            else -> position + (source?.length ?: 0)
        }
        private fun leadingSpaces(s:String?): Int {
            if( s == null ) return 0
            val maxLength = s.length
            if( maxLength > 0) {
                var pos = 0

                while( pos < maxLength ) {
                    val c = s[pos]
                    // Only space, tab, newline and carriage return count as whitespace; all-blank
                    // text returns its full length.
                    if( c != ' ' && c != '\t' && c != '\n' && c != '\r' ) return pos
                    ++pos
                }

                return pos
            }
            return 0
        }
    }

    val typeName get() = enumType.name!!

    /**
     * Branches rebuild text from their children, and null children add nothing.
     */
    val text: String get() = children?.let {
        it.map { it?.text ?: "" }.joinToString(separator = "")
    } ?: (fullText ?: "")
}
