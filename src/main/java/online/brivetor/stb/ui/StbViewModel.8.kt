package online.brivetor.stb.ui

import androidx.lifecycle.viewModelScope
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import online.brivetor.stb.core.ChannelInfo
import online.brivetor.stb.input.StbAction

class StbViewModel(application: android.app.Application) : androidx.lifecycle.AndroidViewModel(application) {
    private val container = AppContainer(application)
    private val configManager = container.configManager
    /**
     * Eagerly starts collecting at once, so categories.value is filled before the category
     * dropdown is used. It reads an empty list until the first emission.
     */
    private val categories = configManager.categoriesFlow.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    private val filteredChannels: StateFlow<List<ChannelInfo>>

    /**
     * windowStartUtc is in epoch seconds, matching Instant.ofEpochSecond and the 1800 s steps
     * below.
     */
    private val _gridUi = MutableStateFlow(EpgGridUiState(windowStartUtc = System.currentTimeMillis() / 1000L, dayOffset = 0))
    private val _settingsUi: MutableStateFlow<SettingsUiState>

    /**
     * Returns true when the action was consumed by the grid screen.
     */
    private fun handleEpgGridAction(action: StbAction): Boolean {
        val g = _gridUi.value

        // If dropdown is open, intercept UP / DOWN / SELECT / BACK
        if (g.openDropdown != -1) {
            val maxDropdowns = when(g.openDropdown) {
                0 -> 5 // days: -2, -1, 0 (today), 1, 2
                1 -> 4 // hours: 06:00, 12:00, 18:00, 22:00
                else -> categories.value.size.coerceAtLeast(1)
            }
            when (action) {
                StbAction.UP -> {
                    // Adding maxDropdowns before the modulo keeps the index from going negative.
                    // For example, UP at index 0 of the day list gives (0 - 1 + 5) % 5 = 4, so it
                    // wraps to the last entry.
                    _gridUi.value = g.copy(dropdownIndex = (g.dropdownIndex - 1 + maxDropdowns) % maxDropdowns)
                }
                StbAction.DOWN -> {
                    _gridUi.value = g.copy(dropdownIndex = (g.dropdownIndex + 1) % maxDropdowns)
                }
                StbAction.SELECT -> {
                    when (g.openDropdown) {
                        0 -> { // Select Day
                            // The order must match the five day entries counted for dropdown 0.
                            // UP/DOWN keep dropdownIndex in 0..4 only after they have moved it.
                            val offsets = listOf(-2, -1, 0, 1, 2)
                            val newOffset = offsets[g.dropdownIndex]
                            // Preserve the currently selected Hour (from g.windowStartUtc)
                            val currentHour = Instant.ofEpochSecond(g.windowStartUtc).atZone(ZoneId.systemDefault()).hour
                            jumpGridToDayAndHour(newOffset, currentHour)
                        }
                        1 -> { // Select Hour
                            val hours = listOf(6, 12, 18, 22)
                            val newHour = hours[g.dropdownIndex]
                            val currentOffset = g.dayOffset
                            jumpGridToDayAndHour(currentOffset, newHour)
                        }
                        else -> { // Select Category
                            val selectedCat = categories.value.getOrNull(g.dropdownIndex)
                            if (selectedCat != null) {
                                selectCategoryInGrid(selectedCat.id)
                            } else {
                                _gridUi.value = g.copy(openDropdown = -1)
                            }
                        }
                    }
                }
                StbAction.BACK -> {
                    _gridUi.value = g.copy(openDropdown = -1)
                }
                else -> {
                }
            }
            // While a dropdown is open, every key is consumed here, so GUIDE, BACK, BLUE and
            // YELLOW below never run until it closes.
            return true
        }

        // GUIDE and BACK hardware buttons return directly to TV_PLAYER
        if (action == StbAction.GUIDE || action == StbAction.BACK) {
            switchModule(PlayerModule.TV_PLAYER)
            return true
        }

        // BLUE maps directly to CHANNEL SELECTOR
        if (action == StbAction.BLUE) {
            switchModule(PlayerModule.CHANNEL_SELECTOR)
            return true
        }

        // YELLOW opens the category dropdown
        if (action == StbAction.YELLOW) {
            toggleGridDropdown(2)
            return true
        }

        if (g.focusRegion == 0) {
            // Region0: Top bar
            when (action) {
                StbAction.LEFT -> {
                    // The top bar has 7 items (0..6), which wrap. This count must match the cases
                    // handled under SELECT.
                    _gridUi.value = g.copy(topBarIndex = (g.topBarIndex - 1 + 7) % 7)
                }
                StbAction.RIGHT -> {
                    _gridUi.value = g.copy(topBarIndex = (g.topBarIndex + 1) % 7)
                }
                StbAction.DOWN -> {
                    _gridUi.value = g.copy(focusRegion = 1)
                }
                StbAction.SELECT -> {
                    when (g.topBarIndex) {
                        0 -> toggleGridDropdown(0) // Day
                        1 -> toggleGridDropdown(1) // Hour
                        2 -> toggleGridDropdown(2) // Category
                        3 -> switchModule(PlayerModule.TV_PLAYER)
                        4 -> switchModule(PlayerModule.CHANNEL_SELECTOR)
                        5 -> _gridUi.value = g.copy(focusRegion = 1)
                        6 -> goSettings()
                    }
                }
                else -> {
                }
            }
            return true
        }

        // Region1: Grid Navigation (UP/DOWN/LEFT/RIGHT/CH_UP/CH_DOWN)
        val allCount = filteredChannels.value.size
        return when (action) {
            StbAction.LEFT -> {
                val row = g.rows.getOrNull(g.focusedRow)
                val progs = row?.programmes ?: emptyList()
                if (g.focusedProgIdx > 0) {
                    val newIdx = g.focusedProgIdx - 1
                    _gridUi.value = g.copy(focusedProgIdx = newIdx, focusedProgramme = progs.getOrNull(newIdx))
                } else {
                    // Moving left past the first programme shifts the window back 1800 s (30
                    // minutes) and reloads the grid. Focus restarts at index 0.
                    _gridUi.value = g.copy(windowStartUtc = g.windowStartUtc - 1800L, focusedProgIdx = 0)
                    loadGridData(selectBestLive = false)
                }
                true
            }
            StbAction.UP -> {
                if (g.focusedRow > 0) {
                    val newIdx = g.focusedRow - 1
                    _gridUi.value = g.copy(focusedRow = newIdx)
                    focusBestProgrammeInGridRow(newIdx)
                } else {
                    // At the top visible row, the list scrolls up one channel. Only at the very
                    // first channel does focus move to the top bar.
                    if (g.visibleRowStart > 0) {
                        _gridUi.value = g.copy(visibleRowStart = g.visibleRowStart - 1)
                        loadGridData(selectBestLive = true)
                    } else {
                        _gridUi.value = g.copy(focusRegion = 0)
                    }
                }
                true
            }
            StbAction.RIGHT -> {
                val row = g.rows.getOrNull(g.focusedRow)
                val progs = row?.programmes ?: emptyList()
                // An empty row has lastIndex -1, so RIGHT always shifts the window forward 30
                // minutes instead of moving focus.
                if (g.focusedProgIdx < progs.lastIndex) {
                    val newIdx = g.focusedProgIdx + 1
                    _gridUi.value = g.copy(focusedProgIdx = newIdx, focusedProgramme = progs.getOrNull(newIdx))
                } else {
                    _gridUi.value = g.copy(windowStartUtc = g.windowStartUtc + 1800L, focusedProgIdx = 0)
                    loadGridData(selectBestLive = false)
                }
                true
            }
            StbAction.DOWN -> {
                if (g.focusedRow < g.rows.lastIndex) {
                    val newIdx = g.focusedRow + 1
                    _gridUi.value = g.copy(focusedRow = newIdx)
                    focusBestProgrammeInGridRow(newIdx)
                } else {
                    // Scroll down only while channels remain below the window. For example, with
                    // start 10, count 8 and 18 channels, 10 + 8 = 18 stops scrolling.
                    if (g.visibleRowStart + g.visibleRowCount < allCount) {
                        _gridUi.value = g.copy(visibleRowStart = g.visibleRowStart + 1)
                        loadGridData(selectBestLive = true)
                    }
                }
                true
            }
            StbAction.SELECT -> {
                activateGridSelection()
                true
            }
            StbAction.CH_UP -> {
                // A page up is clamped at the first channel. For example, start 5 with count 8
                // gives 0, not -3.
                _gridUi.value = g.copy(visibleRowStart = Math.max(0, g.visibleRowStart - g.visibleRowCount), focusedRow = 0)
                loadGridData(selectBestLive = true)
                true
            }
            StbAction.CH_DOWN -> {
                if (g.visibleRowStart + g.visibleRowCount < allCount) {
                    // A page down moves the start by a full page but never past the last channel.
                    // For example, start 0, count 8 and 12 channels gives start 8.
                    _gridUi.value = g.copy(visibleRowStart = (g.visibleRowStart + g.visibleRowCount).coerceAtMost(Math.max(0, allCount - 1)), focusedRow = 0)
                    loadGridData(selectBestLive = true)
                }
                true
            }
            else -> false
        }
    }

    private fun focusBestProgrammeInGridRow(rowIdx: Int) {
        val g = _gridUi.value
        val row = g.rows.getOrNull(rowIdx) ?: return
        val now = Instant.now().epochSecond
        // indexOfFirst gives -1 when nothing is airing now. The clamp then falls back to the first
        // programme, and focusedProgramme is null for an empty row.
        val currentIdx = row.programmes.indexOfFirst { it.startUtc <= now && it.endUtc > now }.coerceAtLeast(0)
        _gridUi.value = g.copy(
            focusedRow = rowIdx,
            focusedProgIdx = currentIdx,
            channel = row.channel,
            focusedProgramme = row.programmes.getOrNull(currentIdx)
        )
    }

    // ── Settings ──

    private fun maxItemsForSection(sec: Int) = when (sec) {
        0 -> 8; 1 -> 2; 2 -> 10; 3 -> 3; else -> 0
    }

    private fun handleSettingsAction(action: StbAction): Boolean {
        val s = _settingsUi.value
        // While vkTarget is non-empty, this returns false so the action is left unhandled here.
        if (s.vkTarget.isNotEmpty()) return false

        // Remote test fullscreen — SELECT or BACK exits, other keys are swallowed
        if (s.remoteTestOpen) {
            if (action == StbAction.SELECT || action == StbAction.BACK) {
                _settingsUi.value = s.copy(remoteTestOpen = false)
            }
            // Every key is consumed while the remote test is open, so the keys under test trigger
            // nothing.
            return true
        }

        // Global MENU exit
        if (action == StbAction.MENU) { goHome(); return true }

        if (s.focusPane == 0) {
            return when (action) {
                StbAction.UP -> {
                    // There are 5 sections, which wrap. contentIndex resets so it never points
                    // past the new section's item count.
                    _settingsUi.value = s.copy(sectionIndex = (s.sectionIndex - 1 + 5) % 5, contentIndex = 0)
                    true
                }
                StbAction.DOWN -> {
                    _settingsUi.value = s.copy(sectionIndex = (s.sectionIndex + 1) % 5, contentIndex = 0)
                    true
                }
                StbAction.RIGHT, StbAction.SELECT -> {
                    if (s.sectionIndex == 4) {
                        goHome()
                    } else {
                        _settingsUi.value = s.copy(focusPane = 1, contentIndex = 0)
                    }
                    true
                }
                StbAction.BACK -> {
                    goHome()
                    true
                }
                else -> false
            }
        } else {
            // Content pane
            val maxCnt = maxItemsForSection(s.sectionIndex)
            return when (action) {
                StbAction.UP -> {
                    if (s.contentIndex > 0) _settingsUi.value = s.copy(contentIndex = s.contentIndex - 1)
                    true
                }
                StbAction.DOWN -> {
                    if (s.contentIndex < maxCnt - 1) _settingsUi.value = s.copy(contentIndex = s.contentIndex + 1)
                    true
                }
                StbAction.LEFT -> {
                    // LEFT on value toggles = cycle backward, else → sidebar
                    if (s.sectionIndex == 0 && s.contentIndex == 3) { cycleUpdateFreq(-1); true }
                    else if (s.sectionIndex == 0 && s.contentIndex == 6) {
                        // Catch-up retention: decrement days, minimum 1
                        configManager.updateSettings { it.copy(catchupDays = (it.catchupDays - 1).coerceAtLeast(1)) }
                        true
                    }
                    else if (s.sectionIndex == 0 && s.contentIndex == 7) { cycleEpgTimeOffset(-1); true }
                    else if (s.sectionIndex == 2 && s.contentIndex == 3) { cycleUiScale(-1); true }
                    else if (s.sectionIndex == 2 && s.contentIndex == 4) { cycleBufferProfile(-1); true }
                    else if (s.sectionIndex == 2 && s.contentIndex == 5) { toggleLiveStreamPrebuffer(); true }
                    else if (s.sectionIndex == 2 && s.contentIndex == 6) { cycleFpsAdaption(-1); true }
                    else if (s.sectionIndex == 2 && s.contentIndex == 7) { cyclePlayerEngine(); true }
                    else if (s.sectionIndex == 2 && s.contentIndex == 8) { toggleHdmiPassthrough(); true }
                    else if (s.sectionIndex == 2 && s.contentIndex == 9) { toggleLocalTimeshift(); true }
                    else {
                        // Go back to sidebar
                        _settingsUi.value = s.copy(focusPane = 0)
                        true
                    }
                }
                StbAction.RIGHT -> {
                    if (s.sectionIndex == 0 && s.contentIndex == 3) { cycleUpdateFreq(1); true }
                    else if (s.sectionIndex == 0 && s.contentIndex == 6) {
                        // catchupDays is kept within 1..30 by LEFT and RIGHT together.
                        configManager.updateSettings { it.copy(catchupDays = (it.catchupDays + 1).coerceAtMost(30)) }
                        true
                    }
                    else if (s.sectionIndex == 0 && s.contentIndex == 7) { cycleEpgTimeOffset(1); true }
                    else if (s.sectionIndex == 2 && s.contentIndex == 3) { cycleUiScale(1); true }
                    else if (s.sectionIndex == 2 && s.contentIndex == 4) { cycleBufferProfile(1); true }
                    else if (s.sectionIndex == 2 && s.contentIndex == 5) { toggleLiveStreamPrebuffer(); true }
                    else if (s.sectionIndex == 2 && s.contentIndex == 6) { cycleFpsAdaption(1); true }
                    else if (s.sectionIndex == 2 && s.contentIndex == 7) { cyclePlayerEngine(); true }
                    else if (s.sectionIndex == 2 && s.contentIndex == 8) { toggleHdmiPassthrough(); true }
                    else if (s.sectionIndex == 2 && s.contentIndex == 9) { toggleLocalTimeshift(); true }
                    else true // other items ignore RIGHT
                }
                StbAction.SELECT -> {
                    activateSettingsItem(s.sectionIndex, s.contentIndex)
                    true
                }
                StbAction.BACK -> {
                    // Go back to sidebar
                    _settingsUi.value = s.copy(focusPane = 0)
                    true
                }
                else -> false
            }
        }
    }

}
