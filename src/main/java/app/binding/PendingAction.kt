/*
 * Single-method callback that ChangeNotifier runs on every notifyChanged call.
 */
package app.binding

/** A listener of a [ChangeNotifier]: run each time the observed value changes. */
interface PendingAction {
    fun execute()
}
