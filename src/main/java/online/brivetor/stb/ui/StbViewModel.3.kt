package online.brivetor.stb.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import online.brivetor.stb.core.CatchupResolver
import online.brivetor.stb.core.CategoryEntry
import online.brivetor.stb.core.ChannelInfo
import online.brivetor.stb.core.ChannelRepository
import online.brivetor.stb.core.ConfigManager
import online.brivetor.stb.core.EpgProgramme
import online.brivetor.stb.core.NetworkInfoProvider
import online.brivetor.stb.core.StbSettings
import online.brivetor.stb.player.ExoPlayerEngine
import online.brivetor.stb.player.LocalHlsTimeshiftProxy
import online.brivetor.stb.player.PlayerPlaybackState
import online.brivetor.stb.player.StbPlayerEngine

class StbViewModel(application: Application) : AndroidViewModel(application) {

    // ─── App-wide singletons ───
    private val appContext = application.applicationContext

    // ─── Engines & data sources ───
    private val exoEngine: ExoPlayerEngine = online.brivetor.stb.player.PlayerSwitcherSingleton.exoEngine
    val playerEngine: StbPlayerEngine = online.brivetor.stb.player.PlayerSwitcherSingleton.playerEngine
    private val configManager = ConfigManager.getInstance(appContext)
    private val channelRepository = ChannelRepository.getInstance(appContext)
    private val timeshiftProxy = LocalHlsTimeshiftProxy.getInstance(appContext)

    // ─── Reactive streams ───
    val settings: StateFlow<StbSettings> = configManager.settings
    val playbackState: StateFlow<PlayerPlaybackState> = playerEngine.playbackState
    val categories: StateFlow<List<CategoryEntry>> = channelRepository.categories
    val currentCategory: StateFlow<String> = channelRepository.currentCategory
    val filteredChannels: StateFlow<List<ChannelInfo>> = channelRepository.filteredChannels

    // ─── Navigation state ───
    private val _rootView = MutableStateFlow(RootView.HOME)

    // ─── Home state ───
    private val _networkStatus = MutableStateFlow(NetworkInfoProvider.getStatus(appContext))

    // ─── Player UI state ───
    private val _playerUi = MutableStateFlow(PlayerUiState())

    // ─── Channel overlay ───
    internal val _overlayUi = MutableStateFlow(ChannelOverlayUiState())

    // ─── EPG Grid ───
    private val _gridUi = MutableStateFlow(EpgGridUiState())

    // ─── Settings ───
    private val _settingsUi = MutableStateFlow(SettingsUiState())

    // ─── Lifecycle ───
    @Volatile private var isAppInForeground = false
    @Volatile private var resumeArchiveOffsetSec = 0L

    private var mpvInitialized = false

    fun goHome() {
        cancelBackHold()
        playerEngine.stop()
        _networkStatus.value = NetworkInfoProvider.getStatus(appContext)
        _rootView.value = RootView.HOME
    }

    fun goPlayer() {
        // The player opens only when a valid playlist is configured and at least one channel is
        // loaded.
        if (!configManager.hasValidM3u() || channelRepository.totalCount.value <= 0) return
        _rootView.value = RootView.PLAYER
        switchModule(PlayerModule.TV_PLAYER)
        startLastOrFirstChannel()
    }

    fun goSettings() {
        cancelBackHold()
        playerEngine.stop()
        _networkStatus.value = NetworkInfoProvider.getStatus(appContext)
        _settingsUi.value = _settingsUi.value.copy(
            selectedIndex = 0,
            editing = false,
            statusMessage = ""
        )
        _rootView.value = RootView.SETTINGS
    }

    // ─── Module switching ───

    fun switchModule(target: PlayerModule) {
        cancelBackHold()
        when (target) {
            PlayerModule.TV_PLAYER -> {
                _playerUi.value = _playerUi.value.copy(activeModule = PlayerModule.TV_PLAYER, backHoldActive = false)
            }
            PlayerModule.CHANNEL_SELECTOR -> {
                hideZappingBannerNow()
                hideTouchHudNow()
                val chans = filteredChannels.value
                val currentCh = _playerUi.value.currentChannel
                val chRow = if (currentCh != null) {
                    // indexOfFirst returns -1 when the channel is not in the filtered list, so the
                    // selector falls back to the first row.
                    chans.indexOfFirst { it.id == currentCh.id }.coerceAtLeast(0)
                } else 0
                val chData = chans.getOrNull(chRow)
                val cats = categories.value
                val catRow = cats.indexOfFirst { it.id == currentCategory.value }.coerceAtLeast(0)
                _overlayUi.value = ChannelOverlayUiState(
                    focusColumn = 0,
                    categoryFocused = false,
                    programmeListFocused = false,
                    categoryRow = catRow,
                    channelRow = chRow,
                    channelData = chData
                )
                _playerUi.value = _playerUi.value.copy(activeModule = PlayerModule.CHANNEL_SELECTOR, backHoldActive = false)
                loadChannelOverlayProgrammes()
            }
            PlayerModule.TV_GUIDE -> {
                hideZappingBannerNow()
                hideArchiveBarNow()
                hideTouchHudNow()
                val now = Instant.now()
                val zdt = now.atZone(ZoneId.systemDefault())
                // Grid starts 30 minutes before the current half hour
                val baseTime = zdt.withMinute(if (zdt.minute < 30) 0 else 30).withSecond(0).withNano(0)
                // Example: at 14:47 local time the half-hour base is 14:30, so the grid starts at
                // 14:00, expressed as epoch seconds.
                val epgBaseUtc = baseTime.toEpochSecond() - 1800L
                val currentCh = _playerUi.value.currentChannel
                val chRow = if (currentCh != null) {
                    filteredChannels.value.indexOfFirst { it.id == currentCh.id }.coerceAtLeast(0)
                } else 0
                // A larger UI scale fits one fewer channel row in the guide.
                val visible = if (settings.value.uiScaleLevel > 0) 4 else 5
                // The current channel sits on the second visible row. For chRow 7, scrollTop is 6
                // and the cursor row is 1. For chRow 0, both are 0.
                val visibleStart = maxOf(0, chRow - 1)
                _gridUi.value = EpgGridUiState(
                    dayOffset = 0,
                    epgBaseUtc = epgBaseUtc,
                    scrollTop = visibleStart,
                    visibleRowCount = visible,
                    cursorChannelRow = chRow - visibleStart,
                    cursorProgrammeIndex = 1
                )
                _playerUi.value = _playerUi.value.copy(activeModule = PlayerModule.TV_GUIDE, backHoldActive = false)
                loadGridData(true)
            }
        }
    }

    // ─── App lifecycle (foreground/background) ───

    fun onAppBackgrounded() {
        // The archive offset is captured only on a real foreground-to-background transition. A
        // repeated call must not overwrite it with the position of an already paused player.
        val wasForeground = isAppInForeground
        isAppInForeground = false
        if (wasForeground) {
            val isArchive = _playerUi.value.archiveProgramme != null
            resumeArchiveOffsetSec = if (isArchive) {
                playbackState.value.positionSec.toLong().coerceAtLeast(0L)
            } else 0L
        }
        cancelBackHold()
        // Any pending live start is cancelled and the proxy stopped, so nothing begins playing in
        // the background.
        playLiveJob?.cancel()
        playLiveJob = null
        timeshiftProxy.stopSession()
        playerEngine.onLifecyclePause()
    }

    fun onAppForegrounded() {
        // Repeated foreground calls are ignored, so playback is not restarted twice.
        if (isAppInForeground) return
        isAppInForeground = true
        exoEngine.onLifecycleResume()
        // The second engine is resumed only after it has been initialized.
        if (mpvInitialized) mpvEngine.onLifecycleResume()
        val view = _rootView.value
        // Playback resumes only in the player view, and only if the user had not paused it.
        if (view != RootView.PLAYER || playbackState.value.paused) return
        val pUi = _playerUi.value
        val ch = pUi.currentChannel ?: return
        val arch = pUi.archiveProgramme
        if (arch != null) {
            playArchive(ch, arch, resumeArchiveOffsetSec)
        } else {
            playLive(ch)
        }
    }

    // ─── Playback start ───

    fun startLastOrFirstChannel() {
        if (channelRepository.totalCount.value <= 0) return
        val last = configManager.lastChannel.value
        var ch: ChannelInfo? = null
        // Lookup order is saved id, then saved number, then the first channel, so a renumbered or
        // removed channel still yields something to play.
        if (last.lastChannelId.isNotEmpty()) ch = channelRepository.getById(last.lastChannelId)
        if (ch == null) ch = channelRepository.getByNumber(last.lastChannelNumber)
        if (ch == null) ch = channelRepository.getFirstOrNull()
        if (ch != null && ch.streamUrl.isNotEmpty()) playLive(ch)
    }

    // ─── Play live ───
    private var playLiveJob: kotlinx.coroutines.Job? = null

    fun playLive(ch: ChannelInfo) {
        if (ch.streamUrl.isEmpty()) return
        // Nothing plays while backgrounded. onAppForegrounded restarts the current channel
        // instead.
        if (!isAppInForeground) return

        // The pending proxy start and any running session are dropped first, so a slow earlier
        // start cannot replace this channel.
        playLiveJob?.cancel()
        timeshiftProxy.stopSession()
        hideArchiveBarNow()
        // Live playback has no resume position, so a later foreground resume starts live.
        resumeArchiveOffsetSec = 0L
        _playerUi.value = _playerUi.value.copy(
            activeModule = PlayerModule.TV_PLAYER,
            currentChannel = ch,
            archiveProgramme = null
        )
        configManager.recordWatchedChannel(ch.id, ch.number)
        showZappingBanner(ch)

        // Check if HLS to apply timeshift
        val urlLower = ch.streamUrl.substringBefore('?').lowercase()
        val isHls = urlLower.endsWith(".m3u8") || urlLower.contains("/m3u8")
        if (settings.value.localTimeshiftEnabled && isHls) {
            playLiveJob = viewModelScope.launch {
                val proxyUrl = timeshiftProxy.start(ch.streamUrl)
                val uiNow = _playerUi.value
                // The proxy start suspends, so the checks run again afterwards. The app may have
                // gone to the background, the user may have zapped to another channel, or an
                // archive may have started in the meantime.
                if (!isAppInForeground) return@launch
                if (uiNow.currentChannel?.id != ch.id || uiNow.archiveProgramme != null) return@launch
                // If the proxy cannot start, playback falls back to the direct stream without
                // timeshift.
                if (proxyUrl != null) {
                    playerEngine.playLive(proxyUrl, true)
                } else {
                    playerEngine.playLive(ch.streamUrl, false)
                }
            }
        } else {
            playerEngine.playLive(ch.streamUrl, false)
        }
    }

    // ─── Play archive ───

    fun playArchive(ch: ChannelInfo, prog: EpgProgramme, initialOffsetSec: Long = 0L) {
        // A programme with no positive start time cannot be resolved to a catchup URL.
        if (ch.streamUrl.isEmpty() || prog.startUtc <= 0) return
        if (!isAppInForeground) return

        playLiveJob?.cancel()
        timeshiftProxy.stopSession()
        hideZappingBannerNow()
        hideTouchHudNow()
        // Negative offsets are clamped. With startUtc 1000 and offset 120, the archive URL starts
        // at 1120.
        val safeOffset = initialOffsetSec.coerceAtLeast(0L)
        resumeArchiveOffsetSec = safeOffset
        val archiveStartUtc = prog.startUtc + safeOffset

        val url = CatchupResolver.resolveUrl(
            ch.streamUrl, ch.catchup, ch.catchupSource,
            archiveStartUtc, prog.endUtc, 0L
        )
        _playerUi.value = _playerUi.value.copy(
            activeModule = PlayerModule.TV_PLAYER,
            currentChannel = ch,
            archiveProgramme = prog
        )
        // The lambda resolves the catchup URL for a seek offset
        playerEngine.playArchive(
            url, prog.startUtc, prog.endUtc, safeOffset
        ) { offsetSec ->
            CatchupResolver.resolveUrl(
                ch.streamUrl, ch.catchup, ch.catchupSource,
                prog.startUtc + offsetSec, prog.endUtc, 0L
            )
        }
        showArchiveBar()
    }

    // ─── EPG Clear ───

    fun clearEpgDatabase() {
        // Clearing the database runs on the IO dispatcher to keep it off the main thread.
        viewModelScope.launch(Dispatchers.IO) {
            epgManager.clearDatabase()
        }
    }

}
