package app.expression.ast

/**
 * Holds the error notifier and the id of a scene, and creates the trigger
 * states of that scene.
 * */
class SceneContext(val parentObserver: ErrorNotifier, val sceneId: String) {

    /**
     * Each call builds a new TriggerObserver bound to this context; repeatable defaults to false.
     */
    fun createState(namespace: String, triggerId: String, repeatable: Boolean = false): TriggerObserver
        = TriggerObserver(this, namespace, triggerId, repeatable)
}
