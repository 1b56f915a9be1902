package online.brivetor.stb.ui

import online.brivetor.stb.core.ChannelInfo
import online.brivetor.stb.core.CurrentAndNextEpg
import online.brivetor.stb.core.EpgProgramme

/**
 * UI state for the TV player screen.
 */
data class PlayerUiState(
    val activeModule: PlayerModule = PlayerModule.TV_PLAYER,
    val currentChannel: ChannelInfo? = null,

    // Programa de arquivo selecionado (null quando não há).
    val archiveProgramme: EpgProgramme? = null,

    // Zapping banner
    val zappingBannerVisible: Boolean = false,
    val zappingEpg: CurrentAndNextEpg = CurrentAndNextEpg(),

    // Archive bar
    val archiveBarVisible: Boolean = false,
    val archiveBarFocusArea: Int = 0,
    val archiveBarActionIdx: Int = 3,

    val touchHudVisible: Boolean = false,

    // Modal de faixas
    val trackModalVisible: Boolean = false,
    val trackModalFocusIdx: Int = 0,

    val digitBuffer: String = "",

    // Toast
    val toastText: String = "",
    val backHoldActive: Boolean = false,
)
