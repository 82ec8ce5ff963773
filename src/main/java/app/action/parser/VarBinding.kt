/*
 * Holds a variable name paired with a string value; both are read-only.
 */
package app.action.parser

class VarBinding(
    val varName: String,
    val value: String
)
