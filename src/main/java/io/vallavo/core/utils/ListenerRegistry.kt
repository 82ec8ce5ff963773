/*
 * Holds the listeners that Logger adds to and notifies, in insertion order.
 */
package io.vallavo.core.utils

val listeners: MutableList<io.vallavo.core.utils.Logger.Listener> = ArrayList()
