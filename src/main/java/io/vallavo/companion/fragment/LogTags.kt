/*
 * Gives this package's log tag, taken from ConnectionStartFragment's simple class name.
 */
package io.vallavo.companion.fragment

val CONNECTION_START_TAG: String = ConnectionStartFragment::class.java.simpleName
