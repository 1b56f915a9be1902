/*
 * Lists the 32 actions that RemoteKeyMapper produces, and each one has at least one key code
 * mapped to it.
 */
package online.brivetor.stb.input

enum class StbAction {
    UP, DOWN, LEFT, RIGHT, SELECT,
    BACK, MENU, GUIDE, INFO,
    CH_UP, CH_DOWN, PREV_CH,
    PLAY, PAUSE, PLAY_PAUSE, STOP, REWIND, FAST_FORWARD,
    RED, GREEN, YELLOW, BLUE,
    NUM_0, NUM_1, NUM_2, NUM_3, NUM_4,
    NUM_5, NUM_6, NUM_7, NUM_8, NUM_9,
}
