package app.expression.ast

/**
 * Scope for one condition within a trigger. Scene, state, namespace and notifier all come from
 * that trigger.
 */
class ConditionObserver constructor(
        private val parentContext: TriggerObserver,
        private val conditionId: String) : ResponseScope, ErrorObserver {
    override fun getTracker(responseId: String): ResponseTracker {
        return ResponseTracker(this, responseId)
    }

    override fun getState(): TriggerObserver {
        return parentContext
    }

    override fun getScene(): SceneContext {
        return parentContext.getScene()
    }

    override val namespace: String
        get() {
            return parentContext.namespace
        }

    override fun getErrorNotifier(): ErrorNotifier {
        return parentContext.getErrorNotifier()
    }

    override fun reportError(error: ExpressionError) {
        // Tags the error with this condition's id before the trigger forwards it to the notifier.
        error.setCondition(conditionId)
        parentContext.reportError(error)
    }
}
