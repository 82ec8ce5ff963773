/*
 * Exception carrying a PPEngineErrorCode together with an optional underlying cause.
 */
package io.vallavo.engine

import androidx.annotation.Keep
import io.vallavo.engine.manager.PPEngineErrorCode

@Keep
class PPEngineException(val code: PPEngineErrorCode, e: Throwable? = null) : Exception(e)
