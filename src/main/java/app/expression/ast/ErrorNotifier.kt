package app.expression.ast

import io.vallavo.core.utils.Logger

/**
 * Bundles an optional [TriggerListener] with safe error notification.
 */
class ErrorNotifier(val observer: TriggerListener?) {

    /**
     * An exception thrown by the listener is logged and not rethrown, so a failing listener does
     * not propagate into the code that reported the error.
     */
    fun notifyError(error: ExpressionError) {
        try {
            observer?.onError(error)
        } catch (e: Exception) {
            Logger.error("Error while notifying observers of error", e)
        }
    }
}
