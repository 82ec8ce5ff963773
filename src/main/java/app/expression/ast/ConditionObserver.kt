/*
 * Scope for one condition inside a trigger: trackers are created against this object, while state,
 * scene, namespace and notifier all come from the parent trigger. Errors get the condition id
 * through setCondition and are then reported through the trigger.
 */
package app.expression.ast

class ConditionObserver constructor(
        private val parentContext: TriggerObserver,
        private val conditionId: String) : ResponseScope, ErrorObserver {
    override fun getTracker(responseId: String): ResponseTracker {
        return ResponseTracker(this, responseId)
    }

    override val state: TriggerObserver
        get() = parentContext

    override val scene: SceneContext
        get() = parentContext.scene

    override val namespace: String
        get() {
            return parentContext.namespace
        }

    override val errorNotifier: ErrorNotifier
        get() = parentContext.errorNotifier

    override fun reportError(error: ExpressionError) {
        error.setCondition(conditionId)
        parentContext.reportError(error)
    }
}
