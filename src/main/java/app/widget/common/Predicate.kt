/*
 * Declares a single boolean check, test, that takes no arguments.
 */
package app.widget.common

interface Predicate {
    fun test(): Boolean
}
