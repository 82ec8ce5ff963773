/*
 * Signals rejected font data, carrying either a cause or a message.
 */
package io.vallavo.engine.play.font

import androidx.annotation.Keep

@Keep
class PPInvalidFontException : Exception {
    constructor(cause: Throwable) : super(cause) {}
    constructor(message: String) : super(message) {}
}
