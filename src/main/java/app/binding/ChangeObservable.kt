/*
 * Wraps a ChangeNotifier under an id; data-class equality compares both, and listeners is the
 * notifier's live set.
 */
package app.binding

/**
 * The change stream of one property or variable, named by [id] ("prop-<parent>-<name>" or
 * "var-<namespace>/<name>"). Listeners added here are told by the [notifier].
 */
data class ChangeObservable(val id: String, private val notifier: ChangeNotifier) {
    val listeners: MutableSet<PendingAction>
        get() = notifier.listeners
}
