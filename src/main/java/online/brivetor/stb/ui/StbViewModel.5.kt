package online.brivetor.stb.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import online.brivetor.stb.core.EpgProgramme
import online.brivetor.stb.player.MediaTrackItem

class StbViewModel(application: Application) : AndroidViewModel(application) {

    private val appRef           = application as StbApplication
    private val configManager    = appRef.configManager
    private val channelRepository = appRef.channelRepository
    private val playerEngine     = appRef.playerEngine

    /** Сохранённые настройки (обновляются через ConfigManager) */
    val settings = configManager.settings

    /** Список категорий */
    val categories = channelRepository.categories

    /** Текущая выбранная категория */
    val currentCategory = channelRepository.currentCategory

    /** Каналы с учётом фильтров/категории */
    val filteredChannels = channelRepository.filteredChannels

    // ── Состояние плеера (видеоэкран) ──────────────────────────────────────────

    private val _playerUi = MutableStateFlow(PlayerUiState())
    val playerUi: StateFlow<PlayerUiState> = _playerUi.asStateFlow()

    // ── Состояние EPG Grid ─────────────────────────────────────────────────────

    private val _gridUi = MutableStateFlow(EpgGridUiState())
    val gridUi: StateFlow<EpgGridUiState> = _gridUi.asStateFlow()

    // ── Состояние ChannelOverlay ───────────────────────────────────────────────

    private val _overlayUi = MutableStateFlow(ChannelOverlayUiState())
    val overlayUi: StateFlow<ChannelOverlayUiState> = _overlayUi.asStateFlow()

    private var touchHudHideJob: Job? = null

    private var overlayEpgJob: Job? = null

    fun hideTouchHudNow() {
        // Cancelling the pending hide keeps it from firing after the HUD has been hidden or shown
        // again.
        touchHudHideJob?.cancel()
        _playerUi.value = _playerUi.value.copy(showTouchHud = false)
    }

    fun cycleAspectMode() {
        val s  = settings.value
        // Any unknown stored mode restarts the cycle at original.
        val next = when (s.aspectMode) {
            "original" -> "4:3"
            "4:3" -> "zoom"
            else -> "original"
        }
        configManager.updateSettings { it.copy(aspectMode = next) }
        // The engine is updated directly instead of waiting on the settings flow.
        currentEngine().setAspectMode(next)
        showToast(configManager.tr(
            when (next) { "4:3" -> "aspect_4_3"; "zoom" -> "aspect_zoom"; else -> "aspect_original" },
        ))
    }

    fun toggleCurrentChannelFavorite() {
        val ch = _playerUi.value.currentChannel ?: return
        val added = configManager.toggleFavorite(ch.id)
        // The favorites filter is refreshed so the list reflects the toggle.
        channelRepository.refreshFavoritesFilter()
        showToast(configManager.tr(if (added) "favorite_added" else "favorite_removed"))
    }

    fun openTrackModal() {
        _playerUi.value = _playerUi.value.copy(showTrackModal = true, trackModalFocusIndex = 0)
    }

    fun closeTrackModal() {
        _playerUi.value = _playerUi.value.copy(showTrackModal = false)
    }

    /** kind: "audio" или "sub" */
    fun selectTrackOption(kind: String, item: MediaTrackItem?) {
        // A null item is dropped for audio but passed on for subtitles; any other kind selects
        // nothing, yet the modal still closes.
        when (kind) {
            "audio" -> if (item != null) playerEngine.selectAudioTrack(item)
            "sub"   -> playerEngine.selectSubtitleTrack(item)
        }
        closeTrackModal()
    }

    // ── ChannelOverlay: категории ─────────────────────────────────────────────

    fun selectCategory(categoryId: String) {
        channelRepository.setGroupFilter(categoryId)
        // The first channel is read after setGroupFilter returns.
        val first = filteredChannels.value.firstOrNull()
        val catIdx = categories.value
            .indexOfFirst { it.id == categoryId }
            .coerceAtLeast(0)
        _overlayUi.value = _overlayUi.value.copy(
            focusZone = 0,
            showContextMenu = false,
            showCategoryDrawer = false,
            categoryIndex = catIdx,
            channelIndex = 0,
            selectedChannel = first,
        )
        loadChannelOverlayProgrammes()
    }

    // ── ChannelOverlay ────────────────────────────────────────────────────────

    fun openCategoryDrawer() {
        val catIdx = categories.value
            .indexOfFirst { it.id == currentCategory.value }
            .coerceAtLeast(0)
        _overlayUi.value = _overlayUi.value.copy(
            showContextMenu = false,
            showCategoryDrawer = true,
            categoryIndex = catIdx,
        )
    }

    fun selectChannelInOverlay(index: Int) {
        val channels = filteredChannels.value
        if (index < 0 || index >= channels.size) return
        val channel = channels[index]
        _overlayUi.value = _overlayUi.value.copy(
            focusZone = 0,
            showContextMenu = false,
            showCategoryDrawer = false,
            channelIndex = index,
            selectedChannel = channel,
        )
        // With a 120 ms delay, fast scrolling through channels cancels each pending load while it
        // waits, so only the channel the user stops on is fetched.
        loadChannelOverlayProgrammes(debounceMs = 120)
    }

    fun selectProgrammeInOverlay(index: Int) {
        val items = _overlayUi.value.programmes
        if (index < 0 || index >= items.size) return
        _overlayUi.value = _overlayUi.value.copy(
            focusZone = 1,
            programmeIndex = index,
            selectedProgramme = items[index],
            descriptionScroll = 0,
        )
    }

    fun activateProgrammeInOverlay(index: Int, restartLive: Boolean = false) {
        val channel = _overlayUi.value.selectedChannel ?: return
        val item = _overlayUi.value.programmes.getOrNull(index) ?: return
        val canCatchup = channel.hasCatchup(settings.value.catchupEnabled)
        // Archive items play even without catchup; restarting a live item needs catchup enabled.
        val hasArchive = item.isArchive || (item.isLive && restartLive && canCatchup)
        when {
            hasArchive -> playArchive(
                channel,
                EpgProgramme(channel.id, item.startUtc, item.endUtc, item.title, item.description, item.iconUrl),
            )
            // Upcoming items fall through and start nothing.
            item.isLive -> playLive(channel)
        }
    }

    /**
     * Cancelling the previous job first keeps an older channel's programme flow from overwriting
     * the list after the selection has moved on.
     */
    private fun loadChannelOverlayProgrammes(debounceMs: Long = 0) {
        overlayEpgJob?.cancel()
        val channel = _overlayUi.value.selectedChannel
        if (channel == null) {
            _overlayUi.value = _overlayUi.value.copy(
                programmes = emptyList(),
                programmeIndex = -1,
                selectedProgramme = null,
            )
            return
        }
        // Settings are read once here, so a change made while this flow is collected does not
        // apply until the next load.
        val s = settings.value
        overlayEpgJob = viewModelScope.launch {
            if (debounceMs > 0) delay(debounceMs)
            // The range runs from now to archiveDays ahead; 7 days gives 604,800 seconds.
            channelRepository.getProgrammesForRange(
                channelId = channel.id,
                epgChannelId = channel.epgChannelId,
                startUtc = Instant.now().epochSecond,
                endUtc = Instant.now().epochSecond + s.archiveDays * 86_400L,
            ).collect { programmes ->
                val items = buildEpgRowItems(programmes, s.archiveDays, s.epgTimeOffsetMinutes)
                // Without a live item the focus falls back to 0; on an empty list programmeIndex
                // is 0 and selectedProgramme is null.
                val nowIdx = items.indexOfFirst { it.isLive }.coerceAtLeast(0)
                _overlayUi.value = _overlayUi.value.copy(
                    programmes = items,
                    programmeIndex = nowIdx,
                    selectedProgramme = items.getOrNull(nowIdx),
                )
            }
        }
    }

    // ── EPG Grid ──────────────────────────────────────────────────────────────

    fun toggleGridDropdown(which: Int) {
        val g = _gridUi.value
        // Choosing the open dropdown again closes it with -1.
        val next = if (g.openDropdown == which) -1 else which
        val idx = when (which) {
            // Day offsets -2..2 map to dropdown indices 0..4, so today (0) is index 2.
            0 -> (g.dayOffset + 2).coerceIn(0, 4)
            2 -> categories.value
                .indexOfFirst { it.id == currentCategory.value }
                .coerceAtLeast(0)
            else -> 0
        }
        _gridUi.value = g.copy(
            focusZone = 0,
            focusedDropdown = which,
            openDropdown = next,
            dropdownIndex = idx,
        )
    }

    fun selectCategoryInGrid(categoryId: String) {
        channelRepository.setGroupFilter(categoryId)
        _gridUi.value = _gridUi.value.copy(
            visibleRowStart = 0,
            focusedRow = 0,
            focusZone = 1,
            openDropdown = -1,
        )
        loadGridData(true)
    }

    fun shiftGridWindow(deltaSec: Long) {
        val g = _gridUi.value
        _gridUi.value = g.copy(
            windowStartUtc = g.windowStartUtc + deltaSec,
            focusedProgIdx = 0,
            openDropdown = -1,
        )
        loadGridData(false)
    }

    fun pageGridChannels(deltaRows: Int) {
        val g = _gridUi.value
        val allCount = filteredChannels.value.size
        if (allCount <= 0) return
        // Clamping keeps the last page full: 25 channels with 10 visible rows allow a start of at
        // most 15.
        val nextStart = (g.visibleRowStart + deltaRows)
            .coerceIn(0, maxOf(0, allCount - g.visibleRowCount))
        _gridUi.value = g.copy(
            visibleRowStart = nextStart,
            focusedRow = 0,
            openDropdown = -1,
        )
        loadGridData(true)
    }

    fun jumpGridToDayAndHour(dayOffset: Int, hour: Int) {
        val zone = ZoneId.systemDefault()
        val targetDate = LocalDate.now(zone).plusDays(dayOffset.toLong())
        // LocalTime.of throws for an hour outside 0..23; inside a DST gap the time moves forward.
        val zdt = ZonedDateTime.of(targetDate, LocalTime.of(hour, 0), zone)
        _gridUi.value = _gridUi.value.copy(
            dayOffset = dayOffset,
            windowStartUtc = zdt.toEpochSecond(),
            focusedProgIdx = 0,
            openDropdown = -1,
        )
        loadGridData(false)
    }

    fun loadGridData(selectBestLive: Boolean = false) {
        val g = _gridUi.value
        val all = filteredChannels.value
        // If visibleRowStart is no longer below end, for example after the filter shrinks the
        // list, the slice is empty.
        val end = (g.visibleRowStart + g.visibleRowCount).coerceAtMost(all.size)
        val slice = if (g.visibleRowStart in 0 until end) all.subList(g.visibleRowStart, end) else emptyList()
        val winStart = g.windowStartUtc
        // окно сетки — 2 часа
        val winEnd = winStart + 7200L
        // These launches are never cancelled, so overlapping loads write their results in the
        // order they finish.
        viewModelScope.launch {
            // The offset is subtracted from both bounds, so a 60-minute offset queries the 2-hour
            // window 3,600 seconds earlier.
            val globalOffSec = settings.value.epgTimeOffsetMinutes * 60L
            // Each channel takes only the first emission of its flow, one after another on the IO
            // dispatcher.
            val map = withContext(Dispatchers.IO) {
                // Channels that share a key share one map entry, and associate keeps the last one,
                // so both rows show the same programmes.
                slice.associate { ch ->
                    ch.id.ifEmpty { ch.name } to channelRepository.getProgrammesForRange(
                        channelId = ch.id,
                        epgChannelId = ch.epgChannelId,
                        startUtc = winStart - globalOffSec,
                        endUtc = winEnd - globalOffSec,
                    ).first()
                }
            }
            // ключ — id канала, либо имя, если id пуст
            val built = slice.map { ch -> EpgGridRow(ch, map[ch.id.ifEmpty { ch.name }] ?: emptyList()) }
            val safeRow = g.focusedRow.coerceIn(0, maxOf(0, built.lastIndex))
            val progs = built.getOrNull(safeRow)?.programmes ?: emptyList()
            val now = Instant.now().epochSecond
            val bestProgIdx = if (selectBestLive) {
                progs.indexOfFirst { it.startUtc <= now && it.endUtc > now }.coerceAtLeast(0)
            } else {
                g.focusedProgIdx.coerceIn(0, maxOf(0, progs.lastIndex))
            }
            // This copies the current state rather than g, so fields changed while loading are
            // kept; row and programme focus come from the snapshot.
            _gridUi.value = _gridUi.value.copy(
                focusedRow = safeRow,
                focusedProgIdx = bestProgIdx,
                rows = built,
                focusedChannel = built.getOrNull(safeRow)?.channel,
                focusedProgramme = progs.getOrNull(bestProgIdx),
            )
        }
    }

    fun selectGridCell(rowIdx: Int, progIdx: Int, activate: Boolean) {
        val g = _gridUi.value
        val row = g.rows.getOrNull(rowIdx) ?: return
        val prog = row.programmes.getOrNull(progIdx)
        _gridUi.value = g.copy(
            focusedRow = rowIdx,
            focusedProgIdx = progIdx,
            focusZone = 1,
            openDropdown = -1,
            focusedChannel = row.channel,
            focusedProgramme = prog,
        )
        if (activate) activateGridSelection(false)
    }

    fun activateGridSelection(restartLive: Boolean = false) {
        val g = _gridUi.value
        val ch = g.focusedChannel ?: return
        // A channel with no stream URL is ignored.
        if (ch.streamUrl.isEmpty()) return
        val prog = g.focusedProgramme
        val now = Instant.now().epochSecond
        // A programme with startUtc 0 counts as having no programme and plays live.
        if (prog != null && prog.startUtc > 0L) {
            val isLive = prog.startUtc <= now && prog.endUtc > now
            val isPast = prog.endUtc <= now
            val hasArch = ch.hasCatchup(settings.value.catchupEnabled)
            // Order matters: a live restart with catchup goes to the archive before the plain live
            // case; future programmes start nothing.
            when {
                isLive && restartLive && hasArch -> playArchive(ch, prog)
                isLive -> playLive(ch)
                isPast && hasArch -> playArchive(ch, prog)
            }
        } else {
            playLive(ch)
        }
    }

}
