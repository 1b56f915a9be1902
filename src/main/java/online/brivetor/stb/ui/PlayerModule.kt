package online.brivetor.stb.ui

/**
 * Qual módulo da tela do player está ativo.
 */
enum class PlayerModule {
    /** Player de TV. */
    TV_PLAYER,
    /** Seletor de canais. */
    CHANNEL_SELECTOR,
    /** Guia de programação. */
    TV_GUIDE,
}
