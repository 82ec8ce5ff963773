/*
 * Read-only view of a value; implementations decide how value is produced.
 */
package app.binding

/** Something with a current value that can be read at any time. */
interface Bindable<T> {
    val value: T
}
