/*
 * Callback that receives a key and optional value sent to a message target.
 */
package app.scene.player

import app.model.enums.MessageTarget

interface EventListener {
  fun onEvent(target: MessageTarget, key: String, value: String?)
}
