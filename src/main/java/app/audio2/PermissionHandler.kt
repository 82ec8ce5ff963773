/*
 * Lets PASoundSensor check for, and request, permission before starting audio capture.
 */
package app.audio2

interface PermissionHandler {
    fun hasPermission(): Boolean
    fun requestPermission()
}
