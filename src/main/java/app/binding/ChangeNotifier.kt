/*
 * Runs its PendingActions in the order they were added; being a set, it holds each action at most
 * once.
 */
package app.binding

/** Tells its listeners that a value changed. */
class ChangeNotifier {
    val listeners: MutableSet<PendingAction> = LinkedHashSet()

    fun notifyChanged() {
        // A copy, so a listener may add or remove listeners while it runs.
        for (listener in listeners.toList()) listener.execute()
    }
}
