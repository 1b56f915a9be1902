package online.brivetor.stb.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import online.brivetor.stb.core.ConfigManager
import online.brivetor.stb.core.EpgManager
import online.brivetor.stb.core.StbSettings
import online.brivetor.stb.core.WebConfigServer
import online.brivetor.stb.player.LocalHlsTimeshiftProxy
import online.brivetor.stb.player.PlayerPlaybackState
import online.brivetor.stb.player.StbPlayerEngine

class StbViewModel(application: Application) : AndroidViewModel(application) {

    private val configManager = ConfigManager(application)
    private val epgManager = EpgManager(application, configManager)
    private val timeshiftProxy = LocalHlsTimeshiftProxy(application)
    private val playerEngine = StbPlayerEngine(application, configManager)
    private val webConfigServer = WebConfigServer(application, configManager)

    val settings: StateFlow<StbSettings> = configManager.settings
    val playbackState: StateFlow<PlayerPlaybackState> = playerEngine.playbackState

    private val _rootView = MutableStateFlow(RootView.HOME)
    private val _playerUi = MutableStateFlow(PlayerUiState())
    private val _settingsUi = MutableStateFlow(SettingsUiState())

    fun activateSettingsItem(section: Int, itemIdx: Int) {
        // The positional arguments fill the first three SettingsUiState properties in declaration
        // order, so reordering that class's properties silently changes what this sets.
        _settingsUi.value = _settingsUi.value.copy(section, 1, itemIdx)
        when (section) {
            0 -> { // Общее / IPTV
                when (itemIdx) {
                    0 -> { // M3U URL
                        _settingsUi.value = _settingsUi.value.copy(vkTarget = "m3u", vkBuffer = settings.value.m3uUrl)
                    }
                    1 -> { // Update Playlist
                        fetchM3u(settings.value.m3uUrl)
                    }
                    2 -> { // EPG URL
                        _settingsUi.value = _settingsUi.value.copy(vkTarget = "epg", vkBuffer = settings.value.epgUrl)
                    }
                    3 -> { // Update Frequency
                        cycleUpdateFreq(1)
                    }
                    4 -> { // Update EPG Now
                        refreshEpg()
                    }
                    5 -> { // Catchup
                        configManager.updateSettings { s -> s.copy(catchupEnabled = !s.catchupEnabled) }
                    }
                    6 -> { // Catchup Days
                        val cur = settings.value.catchupDays
                        // Steps through 3..14 and wraps from 14 back to 3. A stored value below 3
                        // steps up by one, for example 1 becomes 2.
                        val next = if (cur >= 14) 3 else cur + 1
                        configManager.updateSettings { it.copy(catchupDays = next) }
                    }
                    7 -> { // EPG time offset
                        cycleEpgTimeOffset(1)
                    }
                }
            }
            1 -> { // Подключение
                when (itemIdx) {
                    0 -> configManager.updateSettings { s -> s.copy(cecEnabled = !s.cecEnabled) }
                    1 -> _settingsUi.value = _settingsUi.value.copy(showRemoteTest = true, remotePressedKeys = emptyList())
                }
            }
            2 -> { // Плеер
                when (itemIdx) {
                    0, 1, 2 -> {
                        val modes = listOf("original", "4:3", "zoom")
                        // Items 0..2 map in order to the modes; getOrNull guards the list lookup.
                        modes.getOrNull(itemIdx)?.let { mode ->
                            configManager.updateSettings { s -> s.copy(aspectMode = mode) }
                            currentEngine().setAspectMode(mode)
                        }
                    }
                    3 -> { // UI Scale
                        cycleUiScale(1)
                    }
                    4 -> { // Buffer Profile
                        cycleBufferProfile(1)
                    }
                    5 -> { // Live Stream Prebuffer
                        toggleLiveStreamPrebuffer()
                    }
                    6 -> { // FPS Adaption
                        cycleFpsAdaption(1)
                    }
                    7 -> { // Player Engine
                        cyclePlayerEngine()
                    }
                    8 -> { // HDMI Passthrough
                        toggleHdmiPassthrough()
                    }
                    9 -> { // Local Timeshift
                        toggleLocalTimeshift()
                    }
                }
            }
            3 -> { // Система
                when (itemIdx) {
                    0 -> { // Language
                        val currentLang = settings.value.language
                        // Only "de" leads to "ru"; every other value, including "ru", becomes
                        // "de".
                        val nextLang = if (currentLang == "de") "ru" else "de"
                        configManager.updateSettings { s -> s.copy(language = nextLang) }
                    }
                    1 -> { // Clear EPG cache
                        clearEpgDatabase()
                    }
                    2 -> { // Update check
                        triggerUpdateCheck()
                    }
                }
            }
        }
    }

    fun closeVirtualKeyboard(acceptedValue: String?) {
        val target = _settingsUi.value.vkTarget
        if (acceptedValue != null) {
            if (target == "m3u") {
                configManager.updateSettings { s -> s.copy(m3uUrl = acceptedValue) }
            } else if (target == "epg") {
                configManager.updateSettings { s -> s.copy(epgUrl = acceptedValue) }
            }
        }
        // The target and buffer are cleared on both accept and cancel (null). An accepted value
        // with an unknown target is dropped.
        _settingsUi.value = _settingsUi.value.copy(vkTarget = "", vkBuffer = "")
    }

    fun closeRemoteTest() {
        _settingsUi.value = _settingsUi.value.copy(showRemoteTest = false)
    }

    fun selectSettingsSection(sec: Int) {
        // Section index 4 acts as an exit to home instead of opening a section.
        if (sec == 4) {
            goHome()
            return
        }
        // Entering a section always resets the selected item to 0.
        _settingsUi.value = _settingsUi.value.copy(sec, 1, 0)
    }

    fun cycleUpdateFreq(delta: Int) {
        val opts = listOf(6, 12, 24, 0)
        // An unknown stored interval is treated as index 1 (12). With delta 1, 24 becomes 0. With
        // delta -1, 6 becomes (0 - 1 + 4) % 4 = 3, which is 0.
        val currentIdx = opts.indexOf(settings.value.updateIntervalHours).let { if (it < 0) 1 else it }
        // Adding opts.size keeps the index non-negative for a delta of -1. This holds only while
        // |delta| is at most opts.size.
        val nextIdx = (currentIdx + delta + opts.size) % opts.size
        val nextFreq = opts[nextIdx]
        configManager.updateSettings { s -> s.copy(updateIntervalHours = nextFreq) }
        startEpgScheduler()
    }

    fun cycleEpgTimeOffset(deltaHours: Int) {
        // Clamped to ±720 minutes. For example, +660 plus 2 hours stays at +720 instead of +780.
        val nextMin = (settings.value.epgTimeOffsetMinutes + (deltaHours * 60)).coerceIn(-12 * 60, 12 * 60)
        configManager.updateSettings { s -> s.copy(epgTimeOffsetMinutes = nextMin) }
    }

    fun cycleUiScale(delta: Int) {
        val opts = listOf(-4, -3, -2, -1, 0, 1, 2)
        // An unknown level falls back to index 4 (level 0). Cycling forward from 2 wraps to -4.
        val currentIdx = opts.indexOf(settings.value.uiScaleLevel).let { if (it < 0) 4 else it }
        val nextIdx = (currentIdx + delta + opts.size) % opts.size
        configManager.updateSettings { s -> s.copy(uiScaleLevel = opts[nextIdx]) }
    }

    fun setUiScaleLevel(level: Int) {
        // Clamped to the same -4..2 range that cycleUiScale offers.
        configManager.updateSettings { s -> s.copy(uiScaleLevel = level.coerceIn(-4, 2)) }
    }

    fun cycleBufferProfile(delta: Int) {
        val opts = listOf("low", "normal", "high", "max")
        val currentIdx = opts.indexOf(settings.value.bufferProfile).let { if (it < 0) 1 else it }
        val nextIdx = (currentIdx + delta + opts.size) % opts.size
        val newProfile = opts[nextIdx]
        configManager.updateSettings { s -> s.copy(bufferProfile = newProfile) }
        // Passes newProfile directly, so the engine never depends on whether settings already
        // reflects the update.
        playerEngine.reconfigure(newProfile, settings.value.fpsAdaptionMode, settings.value.hdmiPassthrough, settings.value.liveStreamPrebuffer)
    }

    fun toggleLiveStreamPrebuffer() {
        val next = !settings.value.liveStreamPrebuffer
        configManager.updateSettings { s -> s.copy(liveStreamPrebuffer = next) }
        playerEngine.reconfigure(settings.value.bufferProfile, settings.value.fpsAdaptionMode, settings.value.hdmiPassthrough, next)
    }

    fun cycleFpsAdaption(delta: Int) {
        val opts = listOf("off", "seamless", "full")
        // An unknown mode falls back to index 1 ("seamless").
        val currentIdx = opts.indexOf(settings.value.fpsAdaptionMode).let { if (it < 0) 1 else it }
        val nextIdx = (currentIdx + delta + opts.size) % opts.size
        val newFps = opts[nextIdx]
        configManager.updateSettings { s -> s.copy(fpsAdaptionMode = newFps) }
        currentEngine().reconfigure(settings.value.bufferProfile, newFps, settings.value.hdmiPassthrough, settings.value.liveStreamPrebuffer)
    }

    fun toggleHdmiPassthrough() {
        val next = !settings.value.hdmiPassthrough
        configManager.updateSettings { s -> s.copy(hdmiPassthrough = next) }
        currentEngine().reconfigure(settings.value.bufferProfile, settings.value.fpsAdaptionMode, next, settings.value.liveStreamPrebuffer)
    }

    fun toggleLocalTimeshift() {
        val next = !settings.value.localTimeshiftEnabled
        configManager.updateSettings { s -> s.copy(localTimeshiftEnabled = next) }
        // Only disabling touches the proxy; enabling starts no session here.
        if (!next) {
            timeshiftProxy.stopSession()
        }
    }

    fun cyclePlayerEngine() {
        val currentType = settings.value.playerEngineType
        // Any value other than "mpv" switches to "mpv".
        val nextEngine = if (currentType == "mpv") "exoplayer" else "mpv"
        // These values are captured before stop() so that playback can resume from the state seen
        // before the switch.
        val wasInPlayer = _rootView.value == RootView.PLAYER
        val currentChannel = _playerUi.value.currentChannel
        val archiveProg = _playerUi.value.archiveProgramme
        val wasArchive = playbackState.value.isArchiveMode

        // Stop the current engine and switch the engine type
        currentEngine().stop()
        configManager.updateSettings { s -> s.copy(playerEngineType = nextEngine) }

        // The new engine gets aspect and player settings before any playback resumes on it.
        currentEngine().setAspectMode(settings.value.aspectMode)
        currentEngine().reconfigure(
            settings.value.bufferProfile,
            settings.value.fpsAdaptionMode,
            settings.value.hdmiPassthrough,
            settings.value.liveStreamPrebuffer
        )

        val engineLabel = configManager.tr(if (nextEngine == "mpv") "engine_mpv" else "engine_exoplayer")
        showToast("${configManager.tr("player_engine")}: $engineLabel")

        // Resume playback if we were watching something
        if (wasInPlayer && currentChannel != null) {
            // Archive playback resumes only when both the archive flag and a programme are
            // present; otherwise the channel restarts live.
            if (wasArchive && archiveProg != null) {
                playArchive(currentChannel, archiveProg)
            } else {
                playLive(currentChannel)
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        configManager.flushLastChannel()
        configManager.saveSettings()
        webConfigServer.stop()
        playerEngine.release()
        epgManager.closeReadDb()
    }
}
