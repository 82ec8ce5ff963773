/*
 * Enumerates the kinds of action an interaction can perform and parses their serialized type
 * identifiers into them. parse tests the input against each known identifier in turn, ignoring
 * case, and returns the first match. Every constant has at least one identifier, and no identifier
 * appears twice, so branch order does not change the result. An unknown string throws
 * AnimationException rather than returning a default, so callers must pass a listed identifier or
 * handle the exception.
 */
package app.model.enums

import ui.animation.AnimationException

/** Response types for interactions */
enum class ResponseType {
    MOVE,
    SCALE,
    SCROLL,
    ROTATE,
    ROTATE_3D,
    OPACITY,
    RADIUS,
    BORDER,
    COLOR,
    SHADOW,
    PLAYBACK,
    VOICE,
    SPEAK,
    TEXT,
    FOCUS,
    STOP,
    SET,
    SCENE,
    REORDER,
    VIBRATE,
    LINK,
    SEND,
    CAMERA,
    IOS_EFFECT,
    RESET,
    BRANCH;

    /** Parse type string (case-insensitive) */
    companion object {
        /**
         * Case is ignored, so an all-capitals form of any identifier parses to the same constant
         * as the lower-case form.
         */
        fun parse(string: String): ResponseType =
            when {
                string.equals("xid_move", ignoreCase = true) -> MOVE
                string.equals("xid_scale", ignoreCase = true) -> SCALE
                string.equals("xid_scroll", ignoreCase = true) -> SCROLL
                // ROTATE, VOICE and SPEAK are reached only through their res-prefixed identifiers,
                // so a form such as xid_rotate without res is unknown and throws.
                string.equals("xid_res_rotate", ignoreCase = true) -> ROTATE
                string.equals("xid_rotate_3d", ignoreCase = true) -> ROTATE_3D
                string.equals("xid_opacity", ignoreCase = true) -> OPACITY
                string.equals("xid_radius", ignoreCase = true) -> RADIUS
                string.equals("xid_border", ignoreCase = true) -> BORDER
                string.equals("xid_color", ignoreCase = true) -> COLOR
                string.equals("xid_shadow", ignoreCase = true) -> SHADOW
                string.equals("xid_reorder", ignoreCase = true) -> REORDER
                string.equals("xid_playback", ignoreCase = true) -> PLAYBACK
                string.equals("xid_text", ignoreCase = true) -> TEXT
                // FOCUS and SET each have two identifiers, so parsing is many-to-one and an
                // identifier cannot be rebuilt from the constant alone.
                string.equals("xid_res_focus", ignoreCase = true) -> FOCUS
                string.equals("xid_focus", ignoreCase = true) -> FOCUS
                string.equals("xid_set", ignoreCase = true) -> SET
                string.equals("xid_assign", ignoreCase = true) -> SET
                string.equals("xid_stop", ignoreCase = true) -> STOP
                // SCENE is produced by the jump identifier, not by a scene-named one.
                string.equals("xid_jump", ignoreCase = true) -> SCENE
                string.equals("xid_vibrate", ignoreCase = true) -> VIBRATE
                string.equals("xid_link", ignoreCase = true) -> LINK
                string.equals("xid_send", ignoreCase = true) -> SEND
                string.equals("xid_camera", ignoreCase = true) -> CAMERA
                string.equals("xid_res_voice", ignoreCase = true) -> VOICE
                string.equals("xid_res_speak", ignoreCase = true) -> SPEAK
                string.equals("xid_ios_effect", ignoreCase = true) -> IOS_EFFECT
                string.equals("xid_reset", ignoreCase = true) -> RESET
                // BRANCH is matched by its bare name, without the prefix the other identifiers
                // share.
                string.equals("BRANCH", ignoreCase = true) -> BRANCH
                else -> throw AnimationException("Unknown response type : $string")
            }
    }
}
