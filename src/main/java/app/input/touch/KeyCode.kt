/*
 * Closed set of keys; fromName scans the constants in order and returns the first one whose name
 * matches either form.
 */
package app.input.touch

/**
 * The keys a KEY trigger can wait for; KeyCodeMapper maps Android key codes onto them.
 */
enum class KeyCode {
    ENTER, UP, DOWN, LEFT, RIGHT,
    N_0, N_1, N_2, N_3, N_4, N_5, N_6, N_7, N_8, N_9,
    A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z,
    ESC, TAB, SPACE, VOLUME_UP, VOLUME_DOWN, BACK;

    /**
     * Example: "7" finds N_7 and "ENTER" finds ENTER; matching is case-sensitive, so "enter" gives
     * null.
     */
    companion object {
        /**
         * Returns null for an unknown name. Digit keys are named "0".."9" as well as "N_0".."N_9".
         */
        fun fromName(name: String): KeyCode? =
            values().firstOrNull { it.name == name || it.name == "N_$name" }
    }
}
