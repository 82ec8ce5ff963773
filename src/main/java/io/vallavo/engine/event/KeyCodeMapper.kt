/*
 * Translates Android KeyEvent key codes into the input layer's key enum. It returns null for any
 * code that has no entry, so callers can tell supported keys from the rest.
 */
package io.vallavo.engine.event

import android.view.KeyEvent
import app.input.touch.KeyCode as Key

object KeyCodeMapper {
    /**
     * The lookup is a single when over the Android constants. It recognises enter, the four D-pad
     * directions, the top-row digits, letters A to Z, escape, tab, space, the two volume keys and
     * back. Any other code, including numeric keypad digits and modifier keys, falls through to
     * null.
     */
    fun mapKeyCode (keyCode: Int): Key? {
        return when (keyCode) {
            KeyEvent.KEYCODE_ENTER -> Key.ENTER
            KeyEvent.KEYCODE_DPAD_UP -> Key.UP
            KeyEvent.KEYCODE_DPAD_DOWN -> Key.DOWN
            KeyEvent.KEYCODE_DPAD_LEFT -> Key.LEFT
            KeyEvent.KEYCODE_DPAD_RIGHT -> Key.RIGHT
            // Each top-row digit maps one to one onto N_0 through N_9.
            KeyEvent.KEYCODE_0 -> Key.N_0
            KeyEvent.KEYCODE_1 -> Key.N_1
            KeyEvent.KEYCODE_2 -> Key.N_2
            KeyEvent.KEYCODE_3 -> Key.N_3
            KeyEvent.KEYCODE_4 -> Key.N_4
            KeyEvent.KEYCODE_5 -> Key.N_5
            KeyEvent.KEYCODE_6 -> Key.N_6
            KeyEvent.KEYCODE_7 -> Key.N_7
            KeyEvent.KEYCODE_8 -> Key.N_8
            KeyEvent.KEYCODE_9 -> Key.N_9
            KeyEvent.KEYCODE_A -> Key.A
            KeyEvent.KEYCODE_B -> Key.B
            KeyEvent.KEYCODE_C -> Key.C
            KeyEvent.KEYCODE_D -> Key.D
            KeyEvent.KEYCODE_E -> Key.E
            KeyEvent.KEYCODE_F -> Key.F
            KeyEvent.KEYCODE_G -> Key.G
            KeyEvent.KEYCODE_H -> Key.H
            KeyEvent.KEYCODE_I -> Key.I
            KeyEvent.KEYCODE_J -> Key.J
            KeyEvent.KEYCODE_K -> Key.K
            KeyEvent.KEYCODE_L -> Key.L
            KeyEvent.KEYCODE_M -> Key.M
            KeyEvent.KEYCODE_N -> Key.N
            KeyEvent.KEYCODE_O -> Key.O
            KeyEvent.KEYCODE_P -> Key.P
            KeyEvent.KEYCODE_Q -> Key.Q
            KeyEvent.KEYCODE_R -> Key.R
            KeyEvent.KEYCODE_S -> Key.S
            KeyEvent.KEYCODE_T -> Key.T
            KeyEvent.KEYCODE_U -> Key.U
            KeyEvent.KEYCODE_V -> Key.V
            KeyEvent.KEYCODE_W -> Key.W
            KeyEvent.KEYCODE_X -> Key.X
            KeyEvent.KEYCODE_Y -> Key.Y
            KeyEvent.KEYCODE_Z -> Key.Z
            KeyEvent.KEYCODE_ESCAPE -> Key.ESC
            KeyEvent.KEYCODE_TAB -> Key.TAB
            KeyEvent.KEYCODE_SPACE -> Key.SPACE
            // The volume and back system keys get entries just like typing keys, so they are
            // passed on instead of being dropped.
            KeyEvent.KEYCODE_VOLUME_UP -> Key.VOLUME_UP
            KeyEvent.KEYCODE_VOLUME_DOWN -> Key.VOLUME_DOWN
            KeyEvent.KEYCODE_BACK -> Key.BACK
            else -> null
        }
    }
}
