/*
 * Broadcasts log calls at four levels to every listener in the shared top-level list, in
 * registration order. With no listeners, the calls do nothing.
 */
package io.vallavo.core.utils

object Logger {
  fun addListener(listener: io.vallavo.core.utils.Logger.Listener) {
    listeners.add(listener)
  }

  fun info(message: String) {
    // A listener added twice is notified twice. Calling addListener from inside a callback makes
    // ArrayList's iterator throw ConcurrentModificationException.
    for (listener in listeners) {
      listener.info(message)
    }
  }

  fun error(message: String, exception: Exception?) {
    for (listener in listeners) {
      listener.error(message, exception)
    }
  }

  fun debug(message: String) {
    for (listener in listeners) {
      listener.debug(message)
    }
  }

  fun warn(message: String, exception: Exception? = null) {
    for (listener in listeners) {
      listener.warn(message, exception)
    }
  }

  interface Listener {
    fun info(message: String?)

    fun warn(message: String?, exception: Exception?)

    fun debug(message: String?)

    fun error(message: String?, exception: Exception?)
  }
}
