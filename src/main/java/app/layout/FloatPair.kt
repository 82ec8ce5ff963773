/*
 * Holds two optional floats, either of which may stay null.
 */
package app.layout

class FloatPair(var first: Float? = null, var second: Float? = null)
