/*
 * Forwards errors and messages to one optional listener. Calls made before setListener are
 * dropped, and each setListener replaces the previous listener.
 */
package io.vallavo.core.utils

object Log2 {
  private var listener: Listener? = null

  fun logError(t: Throwable) {
    listener?.onError(t)
  }

  fun logMessage(message: String) {
    listener?.onMessage(message)
  }

  fun setListener(listener: Listener) {
    this.listener = listener
  }

  interface Listener {
    fun onError(throwable: Throwable)
    fun onMessage(message: String)
  }
}
