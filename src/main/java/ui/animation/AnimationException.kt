/*
 * Exception for animation errors, built either from an underlying cause or from a message.
 */
package ui.animation

class AnimationException : Exception {
    constructor(cause: Throwable) : super(cause)
    constructor(message: String) : super(message)
}
