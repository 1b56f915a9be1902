package online.brivetor.stb.ui

import online.brivetor.stb.core.ChannelInfo
import online.brivetor.stb.core.EpgRowItem

/**
 * Состояние канального оверлея (категории · список · EPG).
 */
data class ChannelOverlayUiState(
    val focusCol: Int = 0,
    val topBarFocused: Boolean = false,
    val topBarIndex: Int = 0,
    val categoryDrawerOpen: Boolean = false,
    val categoryFocusIndex: Int = 0,
    val channelIndex: Int = 0,
    val progIndex: Int = 0,
    val selectedChannel: ChannelInfo? = null,
    val programmes: List<EpgRowItem> = emptyList(),
    val selectedProgramme: EpgRowItem? = null,
    val detailScrollStep: Int = 0,
)
