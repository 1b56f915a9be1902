package online.brivetor.stb.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import online.brivetor.stb.core.CategoryEntry
import online.brivetor.stb.core.ChannelInfo
import online.brivetor.stb.core.ChannelRepository
import online.brivetor.stb.core.ConfigManager
import online.brivetor.stb.input.StbAction
import online.brivetor.stb.player.PlayerPlaybackState
import online.brivetor.stb.player.StbPlayerEngine

class StbViewModel(application: Application) : AndroidViewModel(application) {

    // ── Core state ──
    val configManager = ConfigManager(application)
    /**
     * Property initializers run top to bottom, so configManager must be declared before the
     * repository and engine that are built from it.
     */
    private val channelRepository = ChannelRepository(configManager)
    val playerEngine = StbPlayerEngine(application, configManager)

    // ── Player state from engine ──
    val playbackState: StateFlow<PlayerPlaybackState> = playerEngine.state

    // ── Channel overlay (live-TV channel list) ──
    val categories: StateFlow<List<CategoryEntry>> = channelRepository.categories
    val filteredChannels: StateFlow<List<ChannelInfo>> = channelRepository.filteredChannels

    // ── UI state ──
    private val _playerUi = MutableStateFlow(PlayerUiState())

    private val _overlayUi = MutableStateFlow(ChannelOverlayUiState())

    /**
     * Returns true when the key is consumed. Media keys are handled first, so they work whether or
     * not the bar is shown.
     */
    private fun handleArchiveSeekBarAction(action: StbAction): Boolean {
        val pu = _playerUi.value
        val isArchive = playbackState.value.isArchiveMode
        // Archive playback seeks 300 big and 30 small; live uses 30 and 15. The units are whatever
        // seekRelative takes.
        val bigStep = if (isArchive) 300.0 else 30.0
        val smallStep = if (isArchive) 30.0 else 15.0

        // Media keys work whether or not the bar is shown
        when (action) {
            StbAction.STOP -> { // Go to live
                _playerUi.value.currentChannel?.let { playLive(it) }
                return true
            }
            StbAction.PLAY -> { showArchiveBar(); playerEngine.setPaused(false); return true }
            StbAction.PAUSE -> { showArchiveBar(); playerEngine.setPaused(true); return true }
            StbAction.PLAY_PAUSE -> { showArchiveBar(); playerEngine.togglePause(); return true }
            StbAction.REWIND -> { showArchiveBar(); playerEngine.seekRelative(-bigStep); return true }
            StbAction.FAST_FORWARD -> { showArchiveBar(); playerEngine.seekRelative(bigStep); return true }
            else -> {}
        }

        // Only SELECT can open the seek bar
        if (!pu.archiveBarVisible) {
            // With the bar hidden, every key except SELECT returns false and is left to the
            // caller.
            return when (action) {
                StbAction.SELECT -> { showArchiveBar(); true }
                else -> false
            }
        }

        // Every key that reaches here while the bar is visible reschedules the auto-hide.
        scheduleArchiveAutoHide()

        if (pu.archiveBarFocusArea == 0) {
            // Timeline strip focused — D-DOWN goes to the action buttons
            return when (action) {
                StbAction.LEFT  -> { playerEngine.seekRelative(-smallStep); true }
                StbAction.RIGHT -> { playerEngine.seekRelative(smallStep); true }
                StbAction.UP   -> { playerEngine.seekRelative(bigStep); true }
                // Focus lands on action 3, so an immediate SELECT goes back to live.
                StbAction.DOWN -> { _playerUi.value = pu.copy(archiveBarFocusArea = 1, archiveBarActionIdx = 3); true }
                StbAction.SELECT -> { playerEngine.togglePause(); true }
                StbAction.BACK -> { hideArchiveBarNow(); true }
                else -> false
            }
        } else {
            // Action buttons focused — D-UP returns to timeline, BACK hides the bar
            return when (action) {
                // Adding 4 keeps the index non-negative before the modulo, so 0 wraps to 3.
                StbAction.LEFT  -> { _playerUi.value = pu.copy(archiveBarActionIdx = (pu.archiveBarActionIdx - 1 + 4) % 4); true }
                StbAction.RIGHT -> { _playerUi.value = pu.copy(archiveBarActionIdx = (pu.archiveBarActionIdx + 1) % 4); true }
                StbAction.UP -> {
                    _playerUi.value = pu.copy(archiveBarFocusArea = 0); true
                }
                StbAction.BACK -> { hideArchiveBarNow(); true }
                StbAction.SELECT -> {
                    when (pu.archiveBarActionIdx) {
                        0 -> playerEngine.seekRelative(-bigStep)
                        1 -> playerEngine.togglePause()
                        2 -> playerEngine.seekRelative(bigStep)
                        3 -> { _playerUi.value.currentChannel?.let { playLive(it) } }
                    }
                    true
                }
                // DOWN is not consumed on the bottom row.
                StbAction.DOWN -> false
                else -> false
            }
        }
    }

    /**
     * Returns true when the key is consumed. GUIDE and YELLOW are checked first and win in every
     * mode, including the drawer and the top bar.
     */
    private fun handleChannelOverlayAction(action: StbAction): Boolean {
        val ou = _overlayUi.value

        if (action == StbAction.GUIDE) {
            switchModule(PlayerModule.TV_GUIDE)
            return true
        }

        // Yellow = toggle favorite for the currently selected channel
        if (action == StbAction.YELLOW) {
            ou.selectedChannel?.let { ch ->
                val added = configManager.toggleFavorite(ch.id)
                // The list is read after this refresh, so the new index is looked up in the list
                // the refresh leaves.
                channelRepository.refreshFavoritesFilter()
                showToast(configManager.tr(if (added) "favorite_added" else "favorite_removed"))
                val list = filteredChannels.value
                // indexOfFirst gives -1 if the channel is no longer in the filtered list, so the
                // selection falls back to row 0. On an empty list it becomes null.
                var newIdx = list.indexOfFirst { it.id == ch.id }.coerceAtLeast(0)
                _overlayUi.value = ou.copy(
                    channelIndex = newIdx,
                    selectedChannel = list.getOrNull(newIdx)
                )
            }
            // YELLOW is consumed even when no channel is selected.
            return true
        }

        // ── Category drawer mode ──
        if (ou.categoryDrawerOpen) {
            val cats = categories.value
            when (action) {
                StbAction.UP -> {
                    if (cats.isNotEmpty())
                        // The empty check avoids a modulo by zero. Adding the size wraps upward:
                        // with 5 categories, 0 becomes 4.
                        _overlayUi.value = ou.copy(categoryFocusIndex = (ou.categoryFocusIndex - 1 + cats.size) % cats.size)
                }
                StbAction.DOWN -> {
                    if (cats.isNotEmpty())
                        _overlayUi.value = ou.copy(categoryFocusIndex = (ou.categoryFocusIndex + 1) % cats.size)
                }
                StbAction.LEFT -> { /* stay */ }
                StbAction.RIGHT, StbAction.SELECT -> {
                    // A focus index outside the current list closes the drawer instead of
                    // selecting.
                    cats.getOrNull(ou.categoryFocusIndex)?.let { selectCategory(it.id) }
                        ?: run { _overlayUi.value = ou.copy(categoryDrawerOpen = false) }
                }
                StbAction.BACK -> switchModule(PlayerModule.TV_PLAYER)
                else -> {}
            }
            // While the drawer is open it consumes every key.
            return true
        }

        // ── Top bar mode ──
        if (ou.topBarFocused) {
            when (action) {
                // The top bar has five entries, matching the SELECT cases 0..4 below.
                StbAction.LEFT -> _overlayUi.value = ou.copy(topBarIndex = (ou.topBarIndex - 1 + 5) % 5)
                StbAction.RIGHT -> _overlayUi.value = ou.copy(topBarIndex = (ou.topBarIndex + 1) % 5)
                StbAction.DOWN -> _overlayUi.value = ou.copy(topBarFocused = false)
                StbAction.SELECT -> {
                    when (ou.topBarIndex) {
                        0 -> openCategoryDrawer()
                        1 -> switchModule(PlayerModule.TV_PLAYER)
                        2 -> _overlayUi.value = ou.copy(topBarFocused = false)
                        3 -> switchModule(PlayerModule.TV_GUIDE)
                        4 -> goSettings()
                    }
                }
                StbAction.BACK -> openCategoryDrawer()
                else -> {}
            }
            return true
        }

        // Normal row navigation — BACK opens category panel only when NOT in top bar
        if (action == StbAction.BACK) { openCategoryDrawer(); return true }

        val chList = filteredChannels.value
        val progs = ou.programmes

        when (ou.focusCol) {
            0 -> { // Channels column
                when (action) {
                    StbAction.UP -> {
                        // UP from the first row focuses the top bar. Programmes enter it at 2 and
                        // detail at 3.
                        if (ou.channelIndex > 0) selectChannelInOverlay(ou.channelIndex - 1)
                        else _overlayUi.value = ou.copy(topBarFocused = true, topBarIndex = 0)
                    }
                    StbAction.DOWN -> {
                        // Moving down does not wrap. On an empty list lastIndex is -1, so nothing
                        // moves.
                        if (ou.channelIndex < chList.lastIndex) selectChannelInOverlay(ou.channelIndex + 1)
                    }
                    StbAction.LEFT -> {
                        openCategoryDrawer()
                    }
                    StbAction.RIGHT -> {
                        // The programmes column only takes focus when it has entries.
                        if (progs.isNotEmpty()) _overlayUi.value = ou.copy(focusCol = 1)
                    }
                    StbAction.SELECT -> { 
                        ou.selectedChannel?.let { playLive(it) } 
                    }
                    // Pages by 8 rows, clamped to the list. With 15 channels, CH_DOWN from row 10
                    // lands on 14. The empty check keeps CH_DOWN from clamping to -1.
                    StbAction.CH_UP -> if (chList.isNotEmpty()) selectChannelInOverlay((ou.channelIndex - 8).coerceAtLeast(0))
                    StbAction.CH_DOWN -> if (chList.isNotEmpty()) selectChannelInOverlay((ou.channelIndex + 8).coerceAtMost(chList.lastIndex))
                    else -> return false
                }
            }
            1 -> { // Programmes column
                when (action) {
                    StbAction.UP -> {
                        if (ou.progIndex > 0) selectProgrammeInOverlay(ou.progIndex - 1)
                        else _overlayUi.value = ou.copy(topBarFocused = true, topBarIndex = 2)
                    }
                    StbAction.DOWN -> {
                        if (ou.progIndex < progs.lastIndex) selectProgrammeInOverlay(ou.progIndex + 1)
                    }
                    StbAction.LEFT -> _overlayUi.value = ou.copy(focusCol = 0)
                    StbAction.RIGHT -> _overlayUi.value = ou.copy(focusCol = 2)
                    StbAction.SELECT -> { activateProgrammeInOverlay(ou.progIndex) }
                    else -> return false
                }
            }
            else -> { // Detail column — ◀ RETURNS TO PROGRAMMES
                when (action) {
                    StbAction.LEFT -> _overlayUi.value = ou.copy(focusCol = 1)
                    StbAction.UP -> {
                        // Scroll up through description content
                        if (ou.detailScrollStep > 0) {
                            _overlayUi.value = ou.copy(detailScrollStep = ou.detailScrollStep - 1)
                        } else {
                            // Already at top — go to top bar
                            _overlayUi.value = ou.copy(topBarFocused = true, topBarIndex = 3)
                        }
                    }
                    StbAction.DOWN -> _overlayUi.value = ou.copy(detailScrollStep = ou.detailScrollStep + 1)
                    else -> return false
                }
            }
        }
        return true
    }
}
