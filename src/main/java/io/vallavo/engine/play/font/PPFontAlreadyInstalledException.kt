/*
 * Signals an install attempt whose PostScript name is already registered.
 */
package io.vallavo.engine.play.font

import androidx.annotation.Keep

@Keep
class PPFontAlreadyInstalledException : Exception()
