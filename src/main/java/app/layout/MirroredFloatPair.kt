/*
 * Holds two optional floats, and each can be left null.
 */
package app.layout

class MirroredFloatPair(var first: Float? = null, var second: Float? = null)
