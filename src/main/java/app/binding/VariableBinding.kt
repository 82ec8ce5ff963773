/*
 * Joins a readable value with the ChangeObservable through which its changes are reported.
 */
package app.binding

/** A value that can be read and whose changes can be observed. */
interface VariableBinding<T> : Bindable<T> {
    fun observable(): ChangeObservable
}
