/*
 * Enumerates the events that can start an interaction and parses serialized trigger names into
 * them.
 */
package app.model.enums

import ui.animation.AnimationException
import io.vallavo.core.utils.DeviceUtils

/**
 * Trigger types for interactions.
 */
enum class TriggerType {
    CHAIN,
    RANGE,
    CHANGE,
    ON_LOAD,
    RECEIVE,

    TAP,
    TOUCH_DOWN,
    TOUCH_UP,
    DOUBLE_TAP,
    LONG_PRESS,

    FLING,
    SWIPE,
    DRAG,
    PINCH,
    ROTATE,
    PULL,

    FORCE_TOUCH,
    MOUSE_OVER,
    MOUSE_OUT,

    SCROLL,
    PAGE,
    FREE_TRANSFORM,

    FOCUS,
    RETURN_KEY,
    KEY,

    VOICE,
    SPEAK,

    COMPASS,
    TILT,
    LIGHT,
    PROXIMITY,

    SOUND,

    SHAKE,

    ;

    companion object {
        /** Parse from a trigger value, skipping its four-character prefix */
        fun parse(value: String): TriggerType =
            try {
                // The first four characters are dropped unchecked; a value shorter than four
                // throws StringIndexOutOfBoundsException, which the catch below does not wrap.
                val s = value.substring(4)
                // The rest is upper-cased and must equal a constant name exactly, or valueOf
                // throws IllegalArgumentException.
                valueOf(DeviceUtils.toUpperCaseEnglish(s))
            } catch (e: IllegalArgumentException) {
                // Only valueOf failures reach here and are rethrown as AnimationException.
                throw AnimationException(e)
            }
    }
}
