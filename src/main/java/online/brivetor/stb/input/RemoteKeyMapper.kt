/*
 * Turns Android key codes from remotes, keyboards and gamepads into StbAction values, and builds
 * readable diagnostic records for key events. mapKeyCode is the one lookup table, and toDiagnostic
 * calls it, so the logged action matches what the mapper returns. isSystemVolumeOrPowerKey flags
 * home, volume and power keys separately, and mapKeyCode maps none of them.
 */
package online.brivetor.stb.input

import android.view.KeyEvent

object RemoteKeyMapper {

    /**
     * Returns null for any code that is not listed, so callers must treat null as unhandled. Each
     * code appears in only one branch, so no key maps to two actions.
     */
    fun mapKeyCode(keyCode: Int): StbAction? = when (keyCode) {
        KeyEvent.KEYCODE_DPAD_UP -> StbAction.UP
        KeyEvent.KEYCODE_DPAD_DOWN -> StbAction.DOWN
        KeyEvent.KEYCODE_DPAD_LEFT -> StbAction.LEFT
        KeyEvent.KEYCODE_DPAD_RIGHT -> StbAction.RIGHT

        KeyEvent.KEYCODE_DPAD_CENTER,
        KeyEvent.KEYCODE_NUMPAD_ENTER,
        KeyEvent.KEYCODE_ENTER,
        KeyEvent.KEYCODE_BUTTON_A,
        KeyEvent.KEYCODE_BUTTON_SELECT -> StbAction.SELECT

        // DEL, the backspace key, also goes back.
        KeyEvent.KEYCODE_BACK,
        KeyEvent.KEYCODE_DEL,
        KeyEvent.KEYCODE_ESCAPE,
        KeyEvent.KEYCODE_BUTTON_B -> StbAction.BACK

        // MENU: KEYCODE_MENU, the M key and TV_MEDIA_CONTEXT_MENU
        KeyEvent.KEYCODE_MENU,
        KeyEvent.KEYCODE_M,
        KeyEvent.KEYCODE_TV_MEDIA_CONTEXT_MENU -> StbAction.MENU

        // Color keys: PROG_* keys, F1..F4 and the R/V/Y/B letter keys
        KeyEvent.KEYCODE_PROG_RED, KeyEvent.KEYCODE_F1, KeyEvent.KEYCODE_R -> StbAction.RED
        KeyEvent.KEYCODE_PROG_GREEN, KeyEvent.KEYCODE_F2, KeyEvent.KEYCODE_V -> StbAction.GREEN
        KeyEvent.KEYCODE_PROG_YELLOW, KeyEvent.KEYCODE_F3, KeyEvent.KEYCODE_Y -> StbAction.YELLOW
        KeyEvent.KEYCODE_PROG_BLUE, KeyEvent.KEYCODE_F4, KeyEvent.KEYCODE_B -> StbAction.BLUE

        // Page keys double as channel keys, so PAGE_UP acts exactly like CHANNEL_UP.
        KeyEvent.KEYCODE_CHANNEL_UP,
        KeyEvent.KEYCODE_PAGE_UP -> StbAction.CH_UP
        KeyEvent.KEYCODE_CHANNEL_DOWN,
        KeyEvent.KEYCODE_PAGE_DOWN -> StbAction.CH_DOWN

        // MEDIA_PREVIOUS jumps to the previous channel rather than skipping back in media.
        KeyEvent.KEYCODE_LAST_CHANNEL,
        KeyEvent.KEYCODE_MEDIA_PREVIOUS -> StbAction.PREV_CH

        KeyEvent.KEYCODE_MEDIA_PLAY -> StbAction.PLAY
        KeyEvent.KEYCODE_MEDIA_PAUSE -> StbAction.PAUSE
        // SPACE toggles play and pause like the combined media key.
        KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
        KeyEvent.KEYCODE_SPACE -> StbAction.PLAY_PAUSE
        KeyEvent.KEYCODE_MEDIA_STOP -> StbAction.STOP
        KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> StbAction.FAST_FORWARD
        KeyEvent.KEYCODE_MEDIA_REWIND -> StbAction.REWIND

        KeyEvent.KEYCODE_INFO,
        KeyEvent.KEYCODE_I -> StbAction.INFO

        // The letter keys E and G also open the guide, so plain typing on a keyboard triggers
        // actions.
        KeyEvent.KEYCODE_GUIDE,
        KeyEvent.KEYCODE_TV_CONTENTS_MENU,
        KeyEvent.KEYCODE_E,
        KeyEvent.KEYCODE_G -> StbAction.GUIDE

        // Top-row and numpad digits map alike: KEYCODE_5 and KEYCODE_NUMPAD_5 both give NUM_5.
        KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_NUMPAD_0 -> StbAction.NUM_0
        KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_NUMPAD_1 -> StbAction.NUM_1
        KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_NUMPAD_2 -> StbAction.NUM_2
        KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_NUMPAD_3 -> StbAction.NUM_3
        KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_NUMPAD_4 -> StbAction.NUM_4
        KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_NUMPAD_5 -> StbAction.NUM_5
        KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_NUMPAD_6 -> StbAction.NUM_6
        KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_NUMPAD_7 -> StbAction.NUM_7
        KeyEvent.KEYCODE_8, KeyEvent.KEYCODE_NUMPAD_8 -> StbAction.NUM_8
        KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_NUMPAD_9 -> StbAction.NUM_9

        else -> null
    }

    /**
     * hexCode pads to at least two hex digits, so code 4 gives 0x04 and 19 gives 0x13. keyName
     * drops the KEYCODE_ prefix, and an unmapped key gets an action such as "UNMAPPED (HOME)".
     */
    fun toDiagnostic(event: KeyEvent): RemoteDiagnosticEvent {
        val action = mapKeyCode(event.keyCode)
        return RemoteDiagnosticEvent(
            keyCode = event.keyCode,
            hexCode = "0x%02X".format(event.keyCode),
            keyName = KeyEvent.keyCodeToString(event.keyCode).removePrefix("KEYCODE_"),
            action = action?.name ?: "UNMAPPED (${KeyEvent.keyCodeToString(event.keyCode).removePrefix("KEYCODE_")})",
        )
    }

    /**
     * Home, volume and power keys:
     *   - KEYCODE_HOME
     *   - KEYCODE_VOLUME_UP / VOLUME_DOWN / VOLUME_MUTE
     *   - KEYCODE_POWER / KEYCODE_TV_POWER
     */
    fun isSystemVolumeOrPowerKey(keyCode: Int): Boolean = when (keyCode) {
        // These codes all fall to mapKeyCode's else branch, so toDiagnostic reports them as
        // UNMAPPED.
        KeyEvent.KEYCODE_HOME,
        KeyEvent.KEYCODE_VOLUME_UP,
        KeyEvent.KEYCODE_VOLUME_DOWN,
        KeyEvent.KEYCODE_VOLUME_MUTE,
        KeyEvent.KEYCODE_POWER,
        KeyEvent.KEYCODE_TV_POWER -> true
        else -> false
    }
}
