package app.expression.ast

/**
 * Scope of a trigger's responses: gives access to the trigger state, the scene
 * and the error notifier, and hands out per-response trackers.
 */
interface ResponseScope: ErrorObserver{

    val state: TriggerObserver
    val scene: SceneContext
    val errorNotifier: ErrorNotifier

    /**
     * Returns a tracker for responseId that reports its errors through this scope.
     */
    fun getTracker(responseId: String): ResponseTracker

}
