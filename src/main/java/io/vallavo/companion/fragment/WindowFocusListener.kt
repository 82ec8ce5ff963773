/*
 * Contract for forwarding window focus changes from a host to fragments.
 */
package io.vallavo.companion.fragment

interface WindowFocusListener {
    fun onWindowFocusChanged(hasFocus: Boolean)
}
