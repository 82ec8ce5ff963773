/*
 * Builds a fixed set of non-persistent built-in variables, all with an empty namespace and names
 * that start with a literal dollar sign, and indexes them by name. The touch, keyboard, time and
 * transcript fields are public so outside code can set them. $deviceOS, $pi and the two mouse
 * variables are reachable only through getVariable.
 */
package app.variables

import io.vallavo.core.utils.DeviceUtils
import kotlin.math.PI

class SystemVariables {
    val touchX = NumberVariable("", "\$touchX", 0f, false)
    val touchY = NumberVariable("", "\$touchY", 0f, false)
    private val mouseX = NumberVariable("", "\$mouseX", 0f, false)
    private val mouseY = NumberVariable("", "\$mouseY", 0f, false)
    val touchVelocity = NumberVariable("", "\$touchVelocity", 0f, false)
    val touchVelocityX = NumberVariable("", "\$touchVelocityX", 0f, false)
    val touchVelocityY = NumberVariable("", "\$touchVelocityY", 0f, false)
    val touchPointerCount = NumberVariable("", "\$touchPointerCount", 0f, false)
    val keyboardHeight = NumberVariable("", "\$keyboardHeight", 0f, false)
    val time = NumberVariable("", "\$time", 0f, false)
    val statusBarHeight = NumberVariable("", "\$statusBarHeight", 0f, false)
    val voiceTranscript = StringVariable("", "\$voiceTranscript", "", false)

    private val variables = mutableMapOf<String, Variable<*>>()

    init {
        register(StringVariable("", "\$deviceOS", DeviceUtils.getPlatform(), false))
        register(NumberVariable("", "\$pi", PI.toFloat(), false))
        register(touchX)
        register(touchY)
        register(mouseX)
        register(mouseY)
        register(touchVelocity)
        register(touchVelocityX)
        register(touchVelocityY)
        register(touchPointerCount)
        register(keyboardHeight)
        register(time)
        register(statusBarHeight)
        register(voiceTranscript)
    }

    private fun register(variable: Variable<*>) {
        // Keyed by name alone, so a second variable with the same name would replace the first.
        variables[variable.name] = variable
    }

    /**
     * Returns null for any name not registered in init; namespace plays no part in the lookup.
     */
    fun getVariable(name: String): Variable<*>? = variables[name]
}
