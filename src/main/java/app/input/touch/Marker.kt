/*
 * An empty interface; implementing it requires no members.
 */
package app.input.touch

interface Marker {
}
