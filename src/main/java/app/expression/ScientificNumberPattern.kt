/*
 * Supplies a regex that matches a whole string in exponent notation, such as "-1.5e10" or ".5E-3"
 * but not "1.e5".
 */
package app.expression

import app.expr.functions.FunctionLibrary
import app.variables.SystemVariables

class ScientificNumberPattern {
    companion object {
        /**
         * Runs once, on first use of the companion, before the pattern is read.
         */
        init {
            // Constructed for initialization side effects only
            SystemVariables()
            FunctionLibrary.createRegistry(null)
        }

        private val pattern: Regex = "^[-+]?[0-9]*\\.?[0-9]+[eE][-+]?[0-9]+$".toRegex()
        val scientificNumberPattern: Regex
            get() = pattern
    }
}
