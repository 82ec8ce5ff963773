/*
 * Supplies the current Wi-Fi network name, or null when it is unknown.
 */
package app.remote

fun interface SsidSource {
    fun getSsid(): String?
}
