/*
 * A message with no payload that has a timeout and matches no layer id.
 */
package app.trigger

class  ImmediateMessage:Message2(true) {
    override fun matchesLayer(layerId: String): Boolean {
        return false
    }
}
