/*
 * Sole no-argument instance of PieLink, shared through EMPTY.
 */
package app.pie

class EmptyPieLink private constructor() : PieLink() {
    companion object {
        val EMPTY = EmptyPieLink()
    }
}
