/*
 * An Exception subclass that carries only a message.
 */
package app.expression

class ParseException2(message: String) : Exception(message)
