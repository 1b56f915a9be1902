package online.brivetor.stb.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import online.brivetor.stb.core.AppUpdateManager
import online.brivetor.stb.core.AppUpdatePhase
import online.brivetor.stb.core.AppUpdateState
import online.brivetor.stb.core.CatchupResolver
import online.brivetor.stb.core.CategoryEntry
import online.brivetor.stb.core.ChannelInfo
import online.brivetor.stb.core.ChannelRepository
import online.brivetor.stb.core.ConfigManager
import online.brivetor.stb.core.CurrentAndNextEpg
import online.brivetor.stb.core.EpgManager
import online.brivetor.stb.core.EpgProgramme
import online.brivetor.stb.core.EpgProgressState
import online.brivetor.stb.core.M3uParser
import online.brivetor.stb.core.NetworkInfoProvider
import online.brivetor.stb.core.NetworkStatus
import online.brivetor.stb.core.StbSettings
import online.brivetor.stb.core.WebConfigServer
import online.brivetor.stb.input.RemoteDiagnosticEvent
import online.brivetor.stb.input.StbAction
import online.brivetor.stb.player.ExoPlayerEngine
import online.brivetor.stb.player.LocalHlsTimeshiftProxy
import online.brivetor.stb.player.MediaTrackItem
import online.brivetor.stb.player.MpvPlayerEngine
import online.brivetor.stb.player.PlayerPlaybackState
import online.brivetor.stb.player.StbPlayerEngine

/**
 * Every coroutine started here runs in viewModelScope, so it is cancelled when the ViewModel is
 * cleared; onCleared then saves config and releases the engines and the web server.
 */
class StbViewModel(application: Application) : AndroidViewModel(application) {

    private val appContext = application.applicationContext
    /**
     * Both folders sit under the app's private files directory and are handed to ConfigManager,
     * which also supplies the EPG database and cached playlist files used below.
     */
    private val configDir = File(appContext.filesDir, "config")
    private val dataDir = File(appContext.filesDir, "data")

    /**
     * One HTTP client is shared by the app-update manager, the ExoPlayer engine, the timeshift
     * proxy and the EPG refresh. It uses a 15 s connect timeout and a 45 s read timeout, and it
     * follows redirects, including those that switch between HTTP and HTTPS.
     */
    val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(45, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .build()

    /**
     * ConfigManager gets viewModelScope, so any background work it launches ends with the
     * ViewModel; settings, translations and last-channel state are all read from it.
     */
    val configManager = ConfigManager(configDir, dataDir, viewModelScope)
    val channelRepository = ChannelRepository(configManager)
    /**
     * The EPG manager works on the database file that ConfigManager names, and epgProgress mirrors
     * its state flow.
     */
    val epgManager = EpgManager(configManager.epgDbFile, configManager)
    /**
     * When the JVM system property stb.update.baseUrl is set, its value is passed as the extra
     * constructor argument; otherwise the three-argument constructor is used.
     */
    val appUpdateManager = System.getProperty("stb.update.baseUrl")?.let { AppUpdateManager(appContext, okHttpClient, viewModelScope, it) }
        ?: AppUpdateManager(appContext, okHttpClient, viewModelScope)
    val appUpdateState: StateFlow<AppUpdateState> = appUpdateManager.state
    /**
     * The proxy session is started per HLS channel in playLive and stopped on every channel
     * change, archive start, stop, background and timeshift toggle-off.
     */
    private val timeshiftProxy = LocalHlsTimeshiftProxy(okHttpClient, viewModelScope)
    /**
     * The ExoPlayer engine is built eagerly from settings.value as it is before
     * configManager.load() runs in init. Both callbacks feed back into this class: reaching the
     * end of an archive item triggers auto-advance, and a detected frame rate is published to
     * detectedVideoFps.
     */
    val exoEngine = ExoPlayerEngine(
        context = appContext,
        okHttpClient = okHttpClient,
        scope = viewModelScope,
        initialBufferProfile = configManager.settings.value.bufferProfile,
        initialFpsMode = configManager.settings.value.fpsAdaptionMode,
        initialHdmiPassthrough = configManager.settings.value.hdmiPassthrough,
        initialLiveStreamPrebuffer = configManager.settings.value.liveStreamPrebuffer,
        onArchivePlaybackEnded = { handleArchivePlaybackEnded() },
        onVideoFpsDetected = { fps -> _detectedVideoFps.value = fps },
    )
    /**
     * The mpv engine is created only on first access, which happens when playbackState or
     * currentEngine() sees playerEngineType "mpv"; it takes the aspect mode as an initial value
     * where ExoPlayer takes the fps mode.
     */
    val mpvEngine: MpvPlayerEngine by lazy {
        mpvInitialized = true
        MpvPlayerEngine(
            context = appContext,
            scope = viewModelScope,
            initialBufferProfile = configManager.settings.value.bufferProfile,
            initialAspectMode = configManager.settings.value.aspectMode,
            initialHdmiPassthrough = configManager.settings.value.hdmiPassthrough,
            initialLiveStreamPrebuffer = configManager.settings.value.liveStreamPrebuffer,
            onArchivePlaybackEnded = { handleArchivePlaybackEnded() },
            onVideoFpsDetected = { fps -> _detectedVideoFps.value = fps },
        )
    }

    // Lazy-init guard: mpvEngine's by-lazy getter flips this to true before
    // returning the engine so release() only touches mpv if mpv was actually
    // constructed — calling release() on a lazy delegate that was never
    // initialized would force-create and init it just to tear it down.
    private var mpvInitialized = false

    /** Returns the engine that is currently active based on the user's settings. */
    private fun currentEngine(): StbPlayerEngine =
        if (configManager.settings.value.playerEngineType == "mpv") mpvEngine else exoEngine

    /**
     * The UI calls this facade, not a concrete engine. Each method calls currentEngine() at the
     * moment it runs, so after playerEngineType changes, later calls reach the other engine
     * without callers being rewired. state is served from playbackState, which follows the
     * selected engine.
     */
    val playerEngine: StbPlayerEngine = object : StbPlayerEngine {
        override val state: StateFlow<PlayerPlaybackState> get() = playbackState
        override fun playLive(url: String, isTimeshift: Boolean) = currentEngine().playLive(url, isTimeshift)
        override fun playArchive(
            url: String,
            startUtc: Long,
            endUtc: Long,
            initialOffsetSec: Long,
            offsetUrlResolver: ((Long) -> String?)?,
        ) = currentEngine().playArchive(
            url, startUtc, endUtc, initialOffsetSec, offsetUrlResolver,
        )
        // Stopping also cancels any pending timeshift start and closes the proxy session, so a
        // proxy URL that arrives later cannot start playback after stop.
        override fun stop() {
            playLiveJob?.cancel()
            playLiveJob = null
            timeshiftProxy.stopSession()
            currentEngine().stop()
        }
        override fun togglePause() = currentEngine().togglePause()
        override fun setPaused(pause: Boolean) = currentEngine().setPaused(pause)
        override fun seekRelative(deltaSec: Double) = currentEngine().seekRelative(deltaSec)
        override fun seekAbsolute(targetSec: Double) = currentEngine().seekAbsolute(targetSec)
        override fun setAspectMode(mode: String) = currentEngine().setAspectMode(mode)
        override fun selectAudioTrack(item: MediaTrackItem) = currentEngine().selectAudioTrack(item)
        override fun selectSubtitleTrack(item: MediaTrackItem?) = currentEngine().selectSubtitleTrack(item)
        override fun reconfigure(
            bufferProfile: String,
            fpsMode: String,
            hdmiPassthrough: Boolean,
            liveStreamPrebuffer: Boolean,
        ) = currentEngine().reconfigure(bufferProfile, fpsMode, hdmiPassthrough, liveStreamPrebuffer)
        override fun onLifecycleResume() = currentEngine().onLifecycleResume()
        override fun onLifecyclePause() = currentEngine().onLifecyclePause()
        // Unlike the other methods, release tears down both engines, not only the active one; mpv
        // is released only if its lazy getter has already run.
        override fun release() {
            playLiveJob?.cancel()
            timeshiftProxy.release()
            exoEngine.release()
            if (mpvInitialized) mpvEngine.release()
        }
    }

    /**
     * An embedded HTTP config server listens on port 8080. Its change callback runs
     * webConfigChanged in viewModelScope with two flags that say whether the playlist and the EPG
     * source changed.
     */
    private val webConfigServer = WebConfigServer(
        configManager = configManager,
        channelRepository = channelRepository,
        epgManager = epgManager,
        port = 8080,
        onConfigUpdated = { m3uChanged, epgChanged ->
            viewModelScope.launch { webConfigChanged(m3uChanged, this@StbViewModel, epgChanged) }
        },
    )

    val settings: StateFlow<StbSettings> = configManager.settings
    val translations: StateFlow<Map<String, String>> = configManager.translations
    /**
     * The EPG manager's progress state is exposed unchanged for the UI.
     */
    val epgProgress: StateFlow<EpgProgressState> = epgManager.state

    // Follows the state of whichever engine the settings select.
    @OptIn(ExperimentalCoroutinesApi::class)
    val playbackState: StateFlow<PlayerPlaybackState> = settings
        .map { it.playerEngineType }
        .distinctUntilChanged()
        .flatMapLatest { engineType ->
            if (engineType == "mpv") mpvEngine.state else exoEngine.state
        }
        .stateIn(viewModelScope, SharingStarted.Eagerly, PlayerPlaybackState())

    /**
     * Category list, current category, filtered channels and total count come straight from
     * ChannelRepository; changing the group filter there changes filteredChannels, which every
     * channel index in this class refers to.
     */
    val categories: StateFlow<List<CategoryEntry>> = channelRepository.groups
    val currentCategory: StateFlow<String> = channelRepository.currentGroup
    val filteredChannels: StateFlow<List<ChannelInfo>> = channelRepository.filteredChannels
    val totalChannelCount: StateFlow<Int> = channelRepository.totalCount

    /**
     * The view starts as HOME only as a placeholder; init switches to PLAYER when a valid playlist
     * exists.
     */
    private val _rootView = MutableStateFlow(RootView.HOME)
    val rootView: StateFlow<RootView> = _rootView.asStateFlow()

    /**
     * Home screen focus: 0 is the tile that opens the player and 1 the tile that opens settings,
     * as handleHomeAction reads it.
     */
    private val _homeFocusTile = MutableStateFlow(0)
    val homeFocusTile: StateFlow<Int> = _homeFocusTile.asStateFlow()

    /**
     * Network status is read once in init, every 10 s by the ticker, and again on goHome and
     * goSettings.
     */
    private val _networkStatus = MutableStateFlow(NetworkStatus())
    val networkStatus: StateFlow<NetworkStatus> = _networkStatus.asStateFlow()
    /**
     * Player-screen state: current channel, archive programme, active module, banners, toast,
     * digit buffer, track modal and back-hold indicator.
     */
    private val _playerUi = MutableStateFlow(PlayerUiState())
    val playerUi: StateFlow<PlayerUiState> = _playerUi.asStateFlow()

    /**
     * Channel selector state: focus column, category drawer, top bar, selected channel and its
     * programme list.
     */
    internal val _overlayUi = MutableStateFlow(ChannelOverlayUiState())
    val overlayUi: StateFlow<ChannelOverlayUiState> = _overlayUi.asStateFlow()

    /**
     * TV guide state: window start, visible row range, focused cell, open dropdown and the rows
     * built by loadGridData.
     */
    private val _gridUi = MutableStateFlow(EpgGridUiState())
    val gridUi: StateFlow<EpgGridUiState> = _gridUi.asStateFlow()

    /**
     * Settings screen state: section and content focus, playlist status message, virtual-keyboard
     * target and remote-test history.
     */
    private val _settingsUi = MutableStateFlow(SettingsUiState())
    val settingsUi: StateFlow<SettingsUiState> = _settingsUi.asStateFlow()

    /**
     * Epoch seconds that the clock ticker refreshes once per second; it starts at construction
     * time so the UI has a value before the first tick.
     */
    private val _nowSec = MutableStateFlow(Instant.now().epochSecond)
    val nowSec: StateFlow<Long> = _nowSec.asStateFlow()

    /**
     * Frame rate reported by the active player engine, 0 until the
     * engine reports one.
     */
    private val _detectedVideoFps = MutableStateFlow(0f)
    val detectedVideoFps: StateFlow<Float> = _detectedVideoFps.asStateFlow()

    /**
     * Remote key events for diagnostics. Nothing is replayed to new
     * subscribers; a small extra buffer holds events for slow collectors.
     */
    private val _remoteDiagnostics = MutableSharedFlow<RemoteDiagnosticEvent>(extraBufferCapacity = 16)
    val remoteDiagnostics: SharedFlow<RemoteDiagnosticEvent> = _remoteDiagnostics.asSharedFlow()

    /**
     * Written by the lifecycle callbacks and read inside coroutines. playLive and playArchive do
     * nothing while it is false, and the timeshift start checks it again after its suspension.
     */
    @Volatile private var isAppInForeground = true
    /**
     * Makes sure the automatic first-channel start happens once: either in init when the cached
     * playlist has channels, or after the first successful fetchM3u while the player view is
     * showing.
     */
    private var initialStarted = false
    /**
     * Each Job handle below serves one purpose and is cancelled before it is replaced, so at most
     * one timer per purpose is active.
     */
    private var toastJob: Job? = null
    private var playLiveJob: Job? = null
    private var epgSchedulerJob: Job? = null
    private var zappingHideJob: Job? = null
    private var archiveHideJob: Job? = null
    private var overlayEpgJob: Job? = null
    private var digitCommitJob: Job? = null
    private var backHoldJob: Job? = null
    private var touchHudHideJob: Job? = null
    /**
     * Set when the 3-second BACK hold has already sent the user home, so that the following key
     * release does not also run a short BACK.
     */
    private var backHoldTriggered = false
    /**
     * Archive position saved on backgrounding and passed back to playArchive on return; playLive
     * resets it to 0 and playArchive sets it to its clamped start offset.
     */
    @Volatile private var resumeArchiveOffsetSec = 0L

    init {
        // Settings must be loaded before anything below reads them; the engines were built from
        // the value present before this call, hence the reconfigure that follows.
        configManager.load()
        // Only the engine that the loaded settings select is reconfigured here, because the facade
        // goes through currentEngine().
        playerEngine.reconfigure(
            configManager.settings.value.bufferProfile,
            configManager.settings.value.fpsAdaptionMode,
            configManager.settings.value.hdmiPassthrough,
            configManager.settings.value.liveStreamPrebuffer,
        )
        _networkStatus.value = NetworkInfoProvider.getStatus(appContext)
        // The cached playlist is parsed on the constructing thread, so channels exist before the
        // start view is chosen; an empty parse leaves the repository unchanged.
        if (configManager.cachedM3uFile.exists()) {
            val cached = M3uParser.parseFile(configManager.cachedM3uFile)
            if (cached.isNotEmpty()) {
                channelRepository.setChannels(cached)
            }
        }
        // With a usable playlist the app opens straight into the player.
        val startInPlayer = configManager.hasValidM3u()
        _rootView.value = if (startInPlayer) RootView.PLAYER else RootView.HOME
        // Without a usable playlist, home focus goes to the settings tile (1), so a single SELECT
        // opens settings.
        _homeFocusTile.value = if (!startInPlayer) 1 else 0
        // Server, ticker, startup refreshes and scheduler are started in this order; the startup
        // refreshes wait 1.5 to 5 s before doing anything.
        webConfigServer.start(viewModelScope)
        startClockAndNetworkTicker()
        startStartupRefreshes()
        startEpgScheduler()
        // If the cache held no channels, initialStarted stays false and the first successful
        // fetchM3u starts playback instead.
        if (startInPlayer && channelRepository.totalCount.value > 0) {
            initialStarted = true
            startLastOrFirstChannel()
        }
    }

    /**
     * One loop drives both the clock and the network poll: it sleeps 1 s, updates nowSec, and on
     * every tenth tick (10 s, 20 s, …) refreshes the network status.
     */
    private fun startClockAndNetworkTicker() {
        viewModelScope.launch {
            var tick = 0
            while (isActive) {
                kotlinx.coroutines.delay(1000)
                _nowSec.value = Instant.now().epochSecond
                tick++
                // Network status is polled every 10 seconds
                if (tick % 10 == 0) {
                    _networkStatus.value = NetworkInfoProvider.getStatus(appContext)
                }
            }
        }
    }

    /**
     * Three staggered startup jobs: the playlist reload after 1.5 s, the EPG freshness check after
     * 4 s and a non-manual update check after 5 s, so they do not all start at once.
     */
    private fun startStartupRefreshes() {
        viewModelScope.launch {
            kotlinx.coroutines.delay(1500)
            if (configManager.hasValidM3u()) {
                // The playlist is fetched again even when a cached copy loaded in init, so a
                // changed remote list replaces the cached one.
                fetchM3u(configManager.settings.value.m3uUrl)
            }
        }
        viewModelScope.launch {
            kotlinx.coroutines.delay(4000)
            // With no EPG URL configured the whole freshness check is skipped and nothing is
            // downloaded.
            val epgUrl = configManager.settings.value.epgUrl
            if (epgUrl.isNotEmpty()) {
                val epgFile = configManager.epgDbFile
                val intervalHours = configManager.settings.value.updateIntervalHours
                // A missing file gets age Long.MAX_VALUE, so the age test below always fails for
                // it.
                val ageSeconds = if (epgFile.exists()) {
                    ((System.currentTimeMillis() - epgFile.lastModified()) / 1000)
                } else {
                    Long.MAX_VALUE
                }

                // The stored EPG is reused only if it is non-trivial in size and younger than the update interval
                val dbExistsAndValid = epgFile.exists() && epgFile.length() > 8192L
                // Example: with a 12 h interval the limit is 43 200 s, so an 8 kB-plus file
                // written 5 h (18 000 s) ago is kept. With interval 0 the check is always false,
                // so an EPG URL with updates switched off still refreshes on every start.
                val isEpgValid = dbExistsAndValid && intervalHours > 0 && ageSeconds < intervalHours.toLong() * 3600L

                // refreshEpg reads the URL again and returns early if it is empty, so this call is
                // safe after the check above.
                if (!isEpgValid) {
                    refreshEpg()
                }
            }
        }

        viewModelScope.launch {
            kotlinx.coroutines.delay(5000)
            appUpdateManager.checkForUpdates(false)
        }
    }

    /**
     * Any earlier scheduler is cancelled first; cycleUpdateFreq calls this again, so a new
     * interval takes effect at once instead of after the old sleep ends.
     */
    private fun startEpgScheduler() {
        epgSchedulerJob?.cancel()
        epgSchedulerJob = viewModelScope.launch {
            while (isActive) {
                // The interval is read again on each loop pass, so a change made between runs
                // applies to the next sleep.
                val intervalHours = configManager.settings.value.updateIntervalHours
                if (intervalHours <= 0) {
                    // Interval 0 means automatic updates are off; the loop wakes every 60 s only
                    // to notice when they are switched back on.
                    kotlinx.coroutines.delay(60 * 1000)
                    continue
                }
                // Example: 6 h sleeps 21 600 000 ms. The first scheduled refresh comes one full
                // interval after start, because the startup check handles the first refresh.
                kotlinx.coroutines.delay(intervalHours.toLong() * 3600_000L)
                refreshEpg()
            }
        }
    }

    /**
     * Downloads and parses the playlist off the main thread and reports the outcome both to the
     * web config server fields and to the settings status line.
     */
    fun fetchM3u(url: String) {
        viewModelScope.launch {
            // The loading and error fields let the web UI show progress; the error is cleared
            // before the request so a stale message does not linger.
            webConfigServer.m3uLoading = true
            webConfigServer.m3uError = ""
            // fetchM3uResult runs on the IO dispatcher; the rest of the coroutine continues on
            // viewModelScope's dispatcher.
            val result = withContext(Dispatchers.IO) { fetchM3uResult(url) }
            webConfigServer.m3uLoading = false
            if (result.success) {
                webConfigServer.m3uError = ""
                // A successful fetch replaces the repository channels; the status message appends
                // the channel count, e.g. the translated OK text followed by " (120)".
                channelRepository.setChannels(result.channels)
                _settingsUi.value = _settingsUi.value.copy(
                    m3uStatusMsg = configManager.tr("iptv_valid_ok") + " (${result.channels.size})",
                    m3uStatusOk = true,
                )
                // Auto-start only if the player is showing, nothing has auto-started yet and the
                // new list is not empty; this covers the case where the cached playlist in init
                // was missing or empty.
                if (_rootView.value == RootView.PLAYER && !initialStarted && result.channels.isNotEmpty()) {
                    initialStarted = true
                    startLastOrFirstChannel()
                }
            } else {
                // On failure the existing channel list is kept and only the error text is shown.
                webConfigServer.m3uError = result.error
                _settingsUi.value = _settingsUi.value.copy(
                    m3uStatusMsg = configManager.tr("iptv_valid_err") + ": ${result.error}",
                    m3uStatusOk = false,
                )
            }
        }
    }

    /**
     * URL and catch-up days are read before launching, so the refresh uses the values current at
     * call time; an empty URL returns without starting anything.
     */
    fun refreshEpg() {
        val epgUrl = configManager.settings.value.epgUrl
        val catchupDays = configManager.settings.value.catchupDays
        if (epgUrl.isEmpty()) return
        viewModelScope.launch(Dispatchers.IO) {
            epgManager.refreshNow(okHttpClient, epgUrl, catchupDays)
            // After the refresh, only the EPG view that is open (channel selector or TV guide) is
            // reloaded, so it shows the new data without the user moving.
            if (_playerUi.value.activeModule == PlayerModule.CHANNEL_SELECTOR) {
                loadChannelOverlayProgrammes()
            } else if (_playerUi.value.activeModule == PlayerModule.TV_GUIDE) {
                loadGridData()
            }
        }
    }

    /**
     * Leaving the player stops playback through the facade, which also ends any timeshift session,
     * and clears a BACK hold still in progress.
     */
    fun goHome() {
        cancelBackHold()
        playerEngine.stop()
        _networkStatus.value = NetworkInfoProvider.getStatus(appContext)
        _rootView.value = RootView.HOME
    }

    fun goPlayer() {
        // The player opens only when a valid playlist with at least one channel is loaded;
        // otherwise the call does nothing and the view stays where it is.
        if (!configManager.hasValidM3u() || channelRepository.totalCount.value <= 0) return
        _rootView.value = RootView.PLAYER
        // Switching to the full-screen module first makes sure no overlay or guide is shown, then
        // playback starts from the last watched channel.
        switchModule(PlayerModule.TV_PLAYER)
        startLastOrFirstChannel()
    }

    /**
     * Settings opens on the first section with sidebar focus and an empty playlist status line;
     * playback is stopped as in goHome.
     */
    fun goSettings() {
        cancelBackHold()
        playerEngine.stop()
        _networkStatus.value = NetworkInfoProvider.getStatus(appContext)
        _settingsUi.value = _settingsUi.value.copy(
            sectionIndex = 0,
            focusPane = 0,
            m3uStatusMsg = ""
        )
        _rootView.value = RootView.SETTINGS
    }

    // ─── Module switching ───

    fun switchModule(target: PlayerModule) {
        // Leaves any BACK hold first. Each module entry resets its own state so the cursor starts
        // on the current channel. The guide also refocuses the live programme through
        // loadGridData(true).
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
                // If the current channel is not in the filtered list (for example after a category
                // change), indexOfFirst gives -1, which is clamped to row 0.
                val chRow = if (currentCh != null) {
                    chans.indexOfFirst { it.id == currentCh.id }.coerceAtLeast(0)
                } else 0
                val chData = chans.getOrNull(chRow)
                val cats = categories.value
                // The category cursor starts on the active group filter, or on the first category
                // when the filter id is not in the list.
                val catRow = cats.indexOfFirst { it.id == currentCategory.value }.coerceAtLeast(0)
                _overlayUi.value = ChannelOverlayUiState(
                    focusCol = 0,
                    categoryDrawerOpen = false,
                    topBarFocused = false,
                    categoryFocusIndex = catRow,
                    channelIndex = chRow,
                    selectedChannel = chData
                )
                _playerUi.value = _playerUi.value.copy(activeModule = PlayerModule.CHANNEL_SELECTOR, backHoldActive = false)
                // Loads the programme list for the channel that was just selected; if the list is
                // empty, selectedChannel is null and the programme list is cleared.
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
                val epgBaseUtc = baseTime.toEpochSecond() - 1800L
                val currentCh = _playerUi.value.currentChannel
                val chRow = if (currentCh != null) {
                    filteredChannels.value.indexOfFirst { it.id == currentCh.id }.coerceAtLeast(0)
                } else 0
                // Enlarged UI scales (level above 0) show four channel rows, all others five.
                val visible = if (settings.value.uiScaleLevel > 0) 4 else 5
                // The current channel sits on the second visible row. For chRow 7, visibleStart is 6
                // and the cursor row is 1. For chRow 0, both are 0.
                val visibleStart = maxOf(0, chRow - 1)
                // focusedProgIdx 1 is a placeholder only; loadGridData(true) replaces it with the
                // index of the programme airing now.
                _gridUi.value = EpgGridUiState(
                    dayOffset = 0,
                    windowStartUtc = epgBaseUtc,
                    visibleRowStart = visibleStart,
                    visibleRowCount = visible,
                    focusedRow = chRow - visibleStart,
                    focusedProgIdx = 1
                )
                _playerUi.value = _playerUi.value.copy(activeModule = PlayerModule.TV_GUIDE, backHoldActive = false)
                loadGridData(true)
            }
        }
    }

    // ─── App lifecycle (foreground/background) ───

    fun onAppBackgrounded() {
        // Only the first background call after being in the foreground saves the archive position,
        // so a repeated call cannot overwrite it with a later 0 from the paused engine.
        val wasForeground = isAppInForeground
        isAppInForeground = false
        if (wasForeground) {
            val isArchive = _playerUi.value.archiveProgramme != null
            // The saved value is the engine's reported position in seconds, clamped at 0, and only
            // while an archive programme is playing; live playback stores 0.
            resumeArchiveOffsetSec = if (isArchive) {
                playbackState.value.positionSec.toLong().coerceAtLeast(0L)
            } else 0L
        }
        cancelBackHold()
        // A timeshift proxy start still waiting is cancelled and the proxy session closed before
        // the engine is paused.
        playLiveJob?.cancel()
        playLiveJob = null
        timeshiftProxy.stopSession()
        playerEngine.onLifecyclePause()
    }

    fun onAppForegrounded() {
        // Returns early if already in the foreground, so duplicate resume callbacks do not restart
        // playback.
        if (isAppInForeground) return
        isAppInForeground = true
        // Both engines get the resume callback, mpv only if it has been created, whichever one is
        // active.
        exoEngine.onLifecycleResume()
        if (mpvInitialized) mpvEngine.onLifecycleResume()
        val view = _rootView.value
        // Playback restarts only in the player view and only if it was not paused; a paused player
        // stays paused with nothing reloaded.
        if (view != RootView.PLAYER || playbackState.value.paused) return
        val pUi = _playerUi.value
        val ch = pUi.currentChannel ?: return
        val arch = pUi.archiveProgramme
        if (arch != null) {
            // Archive playback restarts at the offset saved in onAppBackgrounded; live playback
            // restarts at the live edge, through the proxy again if timeshift applies.
            playArchive(ch, arch, resumeArchiveOffsetSec)
        } else {
            playLive(ch)
        }
    }

    // ─── Playback start ───

    fun startLastOrFirstChannel() {
        // Picks a channel in order: saved id, then saved number, then the first channel. It does
        // nothing if the picked channel has no stream URL.
        if (channelRepository.totalCount.value <= 0) return
        val last = configManager.lastChannel.value
        var ch: ChannelInfo? = null
        if (last.lastChannelId.isNotEmpty()) ch = channelRepository.getById(last.lastChannelId)
        if (ch == null) ch = channelRepository.getByNumber(last.lastChannelNumber)
        if (ch == null) ch = channelRepository.getFirstOrNull()
        if (ch != null && ch.streamUrl.isNotEmpty()) playLive(ch)
    }

    // ─── Play live ───
    fun playLive(ch: ChannelInfo) {
        // An empty stream URL, or being in the background, makes this a no-op so nothing starts
        // while the app is not visible.
        if (ch.streamUrl.isEmpty()) return
        if (!isAppInForeground) return

        // Cancelling the old proxy job and session first means a slow proxy start for a previous
        // channel cannot override this one.
        playLiveJob?.cancel()
        timeshiftProxy.stopSession()
        hideArchiveBarNow()
        resumeArchiveOffsetSec = 0L
        // Setting archiveProgramme to null is what later code checks to tell live from archive,
        // for example onAppForegrounded and the proxy job below.
        _playerUi.value = _playerUi.value.copy(
            activeModule = PlayerModule.TV_PLAYER,
            currentChannel = ch,
            archiveProgramme = null
        )
        // The channel is recorded as last watched before playback starts; recallPreviousChannel
        // relies on ConfigManager's previous-channel fields.
        configManager.recordWatchedChannel(ch.id, ch.number)
        showZappingBanner(ch)

        // Check if HLS to apply timeshift
        val urlLower = ch.streamUrl.substringBefore('?').lowercase()
        val isHls = urlLower.endsWith(".m3u8") || urlLower.contains("/m3u8")
        // Local timeshift applies only to HLS streams and only when enabled; other streams play
        // directly with isTimeshift false.
        if (settings.value.localTimeshiftEnabled && isHls) {
            playLiveJob = viewModelScope.launch {
                val proxyUrl = timeshiftProxy.start(ch.streamUrl)
                val uiNow = _playerUi.value
                // After the suspending proxy start, the job checks again that the app is visible
                // and that the same channel is still playing live; otherwise the result is
                // dropped.
                if (!isAppInForeground) return@launch
                if (uiNow.currentChannel?.id != ch.id || uiNow.archiveProgramme != null) return@launch
                // When the proxy cannot start (null URL), the original stream plays directly
                // without timeshift.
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
        // A programme with startUtc 0 or below has no usable start time, so no catch-up URL can be
        // built and the call does nothing.
        if (ch.streamUrl.isEmpty() || prog.startUtc <= 0) return
        if (!isAppInForeground) return

        playLiveJob?.cancel()
        timeshiftProxy.stopSession()
        hideZappingBannerNow()
        hideTouchHudNow()
        // Negative offsets are clamped to 0; the clamped value is also saved as the resume offset.
        val safeOffset = initialOffsetSec.coerceAtLeast(0L)
        resumeArchiveOffsetSec = safeOffset
        // Example: startUtc 1 000 000 with offset 600 asks the catch-up URL for 1 000 600, while
        // the engine still gets the full programme bounds for its timeline.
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
        // The archive bar appears for 5 s after each archive start, with focus on the timeline
        // strip.
        showArchiveBar()
    }

    // ─── EPG Clear ───

    fun clearEpgDatabase() {
        // Clearing runs on the IO dispatcher so database work stays off the main thread.
        viewModelScope.launch(Dispatchers.IO) {
            epgManager.clearDatabase()
        }
    }

    /** Auto playback: when archive VOD reaches the end, jump to NOW or next archive programme. */
    private fun handleArchivePlaybackEnded() {
        // The channel and programme are read at the moment the engine reports the end; without
        // both, nothing happens.
        val cur = _playerUi.value
        val ch = cur.currentChannel ?: return
        val prog = cur.archiveProgramme ?: return
        viewModelScope.launch {
            val now = Instant.now().epochSecond
            // Example: a global EPG offset of 60 min and a channel tvg shift of 30 min give 5400
            // s, passed to the next-programme lookup.
            val offsetSec = settings.value.epgTimeOffsetMinutes * 60L + ch.tvgShiftMinutes * 60L
            val nextProg = withContext(Dispatchers.IO) {
                loadNextProgramme(ch, prog, offsetSec)
            }
            // The next programme plays from the archive only if it has a real start time and has
            // already ended; one still airing, or none, falls back to live.
            if (nextProg != null && nextProg.startUtc > 0 && nextProg.endUtc <= now) {
                playArchive(ch, nextProg)
            } else {
                // No finished next programme in the archive — return to live NOW.
                playLive(ch)
            }
        }
    }

    /**
     * Moves through the filtered channel list with wrap-around. If the current channel is not in
     * the list, counting starts from index 0.
     */
    fun zapRelative(delta: Int) {
        val list = filteredChannels.value
        if (list.isEmpty()) return
        val cur = _playerUi.value.currentChannel
        val curId = cur?.id ?: ""
        val idx = list.indexOfFirst { it.id == curId }.coerceAtLeast(0)
        // Example: at index 0 of 10 channels, delta -1 gives (0 - 1 + 10) % 10 = 9, the last
        // channel; the formula wraps correctly for any delta not below -size.
        val next = ((idx + delta) + list.size) % list.size
        val ch = list[next]
        playLive(ch)
    }

    fun recallPreviousChannel() {
        val lc = configManager.lastChannel.value
        val cur = _playerUi.value.currentChannel
        val curId = cur?.id ?: ""
        // The previous channel is looked up by id first, then by number when the id is empty or no
        // longer exists.
        var ch: ChannelInfo? = if (lc.prevChannelId.isNotEmpty()) channelRepository.getById(lc.prevChannelId) else null
        if (ch == null) {
            ch = channelRepository.getByNumber(lc.prevChannelNumber)
        }
        // Nothing happens if the previous channel is the one already playing or has no stream URL.
        if (ch != null && ch.streamUrl.isNotEmpty() && ch.id != curId) {
            playLive(ch)
        }
    }

    /**
     * Cancels the pending auto-commit timer and clears the buffer before parsing, so the number is
     * used once whether the timer or SELECT triggered it.
     */
    private fun commitDigitBuffer() {
        digitCommitJob?.cancel()
        val buf = _playerUi.value.digitBuffer
        _playerUi.value = _playerUi.value.copy(digitBuffer = "")
        // Leading zeros parse away ("0012" becomes 12); an empty or non-numeric buffer and 0 are
        // dropped without zapping.
        val num = buf.toIntOrNull() ?: return
        if (num <= 0) return
        val ch = channelRepository.getByNumber(num)
        if (ch != null && ch.streamUrl.isNotEmpty()) {
            playLive(ch)
        }
    }

    /**
     * A new toast replaces the old one and restarts the 2.5 s timer, so the text never clears
     * early because of an earlier toast's timer.
     */
    fun showToast(msg: String) {
        toastJob?.cancel()
        _playerUi.value = _playerUi.value.copy(toastText = msg)
        toastJob = viewModelScope.launch {
            delay(2500)
            _playerUi.value = _playerUi.value.copy(toastText = "")
        }
    }

    /**
     * A null channel does nothing. Each call restarts the 5 s hide timer.
     */
    fun showZappingBanner(ch: ChannelInfo?) {
        if (ch == null) return
        zappingHideJob?.cancel()
        _playerUi.value = _playerUi.value.copy(zappingBannerVisible = true)
        // The now/next EPG load runs in its own coroutine, separate from the hide timer; its
        // result is stored whenever it arrives, even if the banner has already hidden.
        viewModelScope.launch {
            val offsetSec = settings.value.epgTimeOffsetMinutes * 60L + ch.tvgShiftMinutes * 60L
            val epg: CurrentAndNextEpg = withContext(Dispatchers.IO) {
                loadEpg(ch, offsetSec)
            }
            _playerUi.value = _playerUi.value.copy(zappingEpg = epg)
        }
        zappingHideJob = viewModelScope.launch {
            delay(5_000)
            _playerUi.value = _playerUi.value.copy(zappingBannerVisible = false)
        }
    }

    /**
     * Cancelling the timer first stops an earlier timer from firing later against a banner shown
     * again.
     */
    fun hideZappingBannerNow() {
        zappingHideJob?.cancel()
        _playerUi.value = _playerUi.value.copy(zappingBannerVisible = false)
    }

    /**
     * Every show resets focus to the timeline strip (area 0) and restarts the auto-hide timer.
     */
    fun showArchiveBar() {
        archiveHideJob?.cancel()
        _playerUi.value = _playerUi.value.copy(archiveBarVisible = true, archiveBarFocusArea = 0)
        scheduleArchiveAutoHide()
    }

    fun hideArchiveBarNow() {
        archiveHideJob?.cancel()
        _playerUi.value = _playerUi.value.copy(archiveBarVisible = false)
    }

    /**
     * After 5 s the bar hides only if playback is not paused, so a paused archive keeps its bar
     * until the user hides it or a key restarts the timer.
     */
    private fun scheduleArchiveAutoHide() {
        archiveHideJob?.cancel()
        archiveHideJob = viewModelScope.launch {
            delay(5_000)
            if (!playerEngine.state.value.paused) {
                _playerUi.value = _playerUi.value.copy(archiveBarVisible = false)
            }
        }
    }

    /**
     * Toggles from the current flag: a visible HUD is hidden, otherwise it is shown with its 5 s
     * timer.
     */
    fun toggleTouchHud() {
        val visible = !_playerUi.value.touchHudVisible
        if (visible) showTouchHud() else hideTouchHudNow()
    }

    fun showTouchHud() {
        touchHudHideJob?.cancel()
        // In archive mode the touch HUD also brings up the archive bar; in live mode it brings up
        // the zapping banner for the current channel.
        if (playbackState.value.isArchiveMode) {
            showArchiveBar()
        } else {
            showZappingBanner(_playerUi.value.currentChannel)
        }
        // The HUD flag has its own 5 s timer, separate from the banner and archive-bar timers
        // started just above.
        _playerUi.value = _playerUi.value.copy(touchHudVisible = true)
        touchHudHideJob = viewModelScope.launch {
            delay(5_000)
            _playerUi.value = _playerUi.value.copy(touchHudVisible = false)
        }
    }

    fun hideTouchHudNow() {
        touchHudHideJob?.cancel()
        _playerUi.value = _playerUi.value.copy(touchHudVisible = false)
    }

    /**
     * Cycles original → 4:3 → zoom → original; any other stored value goes to original.
     */
    fun cycleAspectMode() {
        val s  = settings.value
        val next = when (s.aspectMode) {
            "original" -> "4:3"
            "4:3" -> "zoom"
            else -> "original"
        }
        // The new mode is both saved in settings and applied to the active engine at once, then
        // confirmed with a translated toast.
        configManager.updateSettings { it.copy(aspectMode = next) }
        currentEngine().setAspectMode(next)
        showToast(configManager.tr(
            when (next) { "4:3" -> "aspect_4_3"; "zoom" -> "aspect_zoom"; else -> "aspect_original" },
        ))
    }

    fun toggleCurrentChannelFavorite() {
        val ch = _playerUi.value.currentChannel ?: return
        // toggleFavorite returns whether the channel is now a favourite; the filter is refreshed
        // so a favourites-only list drops or adds it.
        val added = configManager.toggleFavorite(ch.id)
        channelRepository.refreshFavoritesFilter()
        showToast(configManager.tr(if (added) "favorite_added" else "favorite_removed"))
    }

    fun openTrackModal() {
        // The modal opens with focus on index 0, the first audio track when one exists.
        _playerUi.value = _playerUi.value.copy(trackModalVisible = true, trackModalFocusIdx = 0)
    }

    fun closeTrackModal() {
        _playerUi.value = _playerUi.value.copy(trackModalVisible = false)
    }

    /** kind: "audio" или "sub" */
    fun selectTrackOption(kind: String, item: MediaTrackItem?) {
        // "audio" with a null item is ignored; "sub" with null is passed on as it is. Any other
        // kind only closes the modal.
        when (kind) {
            "audio" -> if (item != null) playerEngine.selectAudioTrack(item)
            "sub"   -> playerEngine.selectSubtitleTrack(item)
        }
        closeTrackModal()
    }

    // ── ChannelOverlay: категории ─────────────────────────────────────────────

    fun selectCategory(categoryId: String) {
        // Applies the filter first so filteredChannels already holds the new group when the first
        // channel is picked for the overlay.
        channelRepository.setGroupFilter(categoryId)
        val first = filteredChannels.value.firstOrNull()
        // An id missing from the category list puts the cursor on the first category instead of
        // -1.
        val catIdx = categories.value
            .indexOfFirst { it.id == categoryId }
            .coerceAtLeast(0)
        _overlayUi.value = _overlayUi.value.copy(
            focusCol = 0,
            topBarFocused = false,
            categoryDrawerOpen = false,
            categoryFocusIndex = catIdx,
            channelIndex = 0,
            selectedChannel = first,
        )
        // The programme list follows the newly selected first channel, or is cleared when the new
        // group is empty.
        loadChannelOverlayProgrammes()
    }

    // ── ChannelOverlay ────────────────────────────────────────────────────────

    fun openCategoryDrawer() {
        // The drawer opens with the cursor on the active category, falling back to index 0 when
        // that id is not listed.
        val catIdx = categories.value
            .indexOfFirst { it.id == currentCategory.value }
            .coerceAtLeast(0)
        _overlayUi.value = _overlayUi.value.copy(
            topBarFocused = false,
            categoryDrawerOpen = true,
            categoryFocusIndex = catIdx,
        )
    }

    /**
     * Out-of-range indexes are ignored, so callers can pass index ± 1 without checking bounds
     * themselves.
     */
    fun selectChannelInOverlay(index: Int) {
        val channels = filteredChannels.value
        if (index < 0 || index >= channels.size) return
        val channel = channels[index]
        _overlayUi.value = _overlayUi.value.copy(
            focusCol = 0,
            topBarFocused = false,
            categoryDrawerOpen = false,
            channelIndex = index,
            selectedChannel = channel,
        )
        // A 120 ms debounce lets quick scrolling cancel earlier loads, so only the channel the
        // cursor rests on loads its programmes.
        loadChannelOverlayProgrammes(debounceMs = 120)
    }

    /**
     * Selecting a programme moves focus to the programme column and resets the description scroll
     * to the top.
     */
    fun selectProgrammeInOverlay(index: Int) {
        val items = _overlayUi.value.programmes
        if (index < 0 || index >= items.size) return
        _overlayUi.value = _overlayUi.value.copy(
            focusCol = 1,
            progIndex = index,
            selectedProgramme = items[index],
            detailScrollStep = 0,
        )
    }

    /**
     * Past programmes play from the archive. The live one restarts from its beginning only when
     * restartLive is set and the channel supports catch-up; otherwise it plays live. A future
     * programme does nothing.
     */
    fun activateProgrammeInOverlay(index: Int, restartLive: Boolean = false) {
        val channel = _overlayUi.value.selectedChannel ?: return
        val item = _overlayUi.value.programmes.getOrNull(index) ?: return
        val canCatchup = channel.hasCatchup(settings.value.catchupEnabled)
        val hasArchive = item.isArchive || (item.isLive && restartLive && canCatchup)
        when {
            hasArchive -> playArchive(
                channel,
                EpgProgramme(channel.id, item.startUtc, item.endUtc, item.title, item.description, item.iconUrl),
            )
            item.isLive -> playLive(channel)
        }
    }

    /**
     * Each call cancels the previous load job, so only the latest selection can write its
     * programmes into the overlay state.
     */
    private fun loadChannelOverlayProgrammes(debounceMs: Long = 0) {
        overlayEpgJob?.cancel()
        val channel = _overlayUi.value.selectedChannel
        if (channel == null) {
            _overlayUi.value = _overlayUi.value.copy(
                programmes = emptyList(),
                progIndex = -1,
                selectedProgramme = null,
            )
            return
        }
        // Settings are read before launching, so the load uses the values that were current when
        // the selection changed.
        val s = settings.value
        overlayEpgJob = viewModelScope.launch {
            loadChannelOverlayProgrammes(debounceMs, channel, s)
        }
    }

    // ── EPG Grid ──────────────────────────────────────────────────────────────

    fun toggleGridDropdown(which: Int) {
        // Opening the same dropdown again closes it (-1). The cursor starts on the current value:
        // for days, dayOffset -2..2 maps to index 0..4, so -1 gives 1; for categories, the active
        // group; for hours, always 0.
        val g = _gridUi.value
        val next = if (g.openDropdown == which) -1 else which
        val idx = when (which) {
            0 -> (g.dayOffset + 2).coerceIn(0, 4)
            2 -> categories.value
                .indexOfFirst { it.id == currentCategory.value }
                .coerceAtLeast(0)
            else -> 0
        }
        _gridUi.value = g.copy(
            focusRegion = 0,
            topBarIndex = which,
            openDropdown = next,
            dropdownIndex = idx,
        )
    }

    /**
     * A new category resets the grid to the first channel row with grid focus and closes any
     * dropdown before reloading with the live programme focused.
     */
    fun selectCategoryInGrid(categoryId: String) {
        channelRepository.setGroupFilter(categoryId)
        _gridUi.value = _gridUi.value.copy(
            visibleRowStart = 0,
            focusedRow = 0,
            focusRegion = 1,
            openDropdown = -1,
        )
        loadGridData(true)
    }

    /**
     * Moves the time window by deltaSec and focuses the first programme, keeping the current rows.
     */
    fun shiftGridWindow(deltaSec: Long) {
        val g = _gridUi.value
        _gridUi.value = g.copy(
            windowStartUtc = g.windowStartUtc + deltaSec,
            focusedProgIdx = 0,
            openDropdown = -1,
        )
        loadGridData(false)
    }

    /**
     * The first visible row is clamped so the last page is still full: with 12 channels and 5
     * visible rows the start stops at 7.
     */
    fun pageGridChannels(deltaRows: Int) {
        val g = _gridUi.value
        val allCount = filteredChannels.value.size
        if (allCount <= 0) return
        val nextStart = (g.visibleRowStart + deltaRows)
            .coerceIn(0, maxOf(0, allCount - g.visibleRowCount))
        _gridUi.value = g.copy(
            visibleRowStart = nextStart,
            focusedRow = 0,
            openDropdown = -1,
        )
        loadGridData(true)
    }

    /**
     * Builds the window start from local date plus dayOffset at hour:00 in the system zone, e.g.
     * offset 1 with hour 18 is tomorrow at 18:00 local time.
     */
    fun jumpGridToDayAndHour(dayOffset: Int, hour: Int) {
        val zone = ZoneId.systemDefault()
        val targetDate = LocalDate.now(zone).plusDays(dayOffset.toLong())
        val zdt = ZonedDateTime.of(targetDate, LocalTime.of(hour, 0), zone)
        _gridUi.value = _gridUi.value.copy(
            dayOffset = dayOffset,
            windowStartUtc = zdt.toEpochSecond(),
            focusedProgIdx = 0,
            openDropdown = -1,
        )
        loadGridData(false)
    }

    /**
     * Reads the grid state once, loads programmes for the visible rows on the IO dispatcher, then
     * writes rows and focus. The window start and row range come from that earlier snapshot, not
     * from later state.
     */
    fun loadGridData(selectBestLive: Boolean = false) {
        val g = _gridUi.value
        val all = filteredChannels.value
        // The slice end is clamped to the list size; a start at or past that end (for example
        // after the list shrank) gives an empty slice instead of a subList exception.
        val end = (g.visibleRowStart + g.visibleRowCount).coerceAtMost(all.size)
        val slice = if (g.visibleRowStart in 0 until end) all.subList(g.visibleRowStart, end) else emptyList()
        val winStart = g.windowStartUtc
        // окно сетки — 2 часа
        val winEnd = winStart + 7200L
        viewModelScope.launch {
            // Only the global EPG offset is passed here; per-channel shifts are not added at this
            // call site.
            val globalOffSec = settings.value.epgTimeOffsetMinutes * 60L
            val map = withContext(Dispatchers.IO) {
                // Channels that share a key share one map entry, so both rows show the same
                // programmes.
                queryGridWindow(slice, winStart, winEnd, globalOffSec)
            }
            // ключ — id канала, либо имя, если id пуст
            val built = slice.map { ch -> EpgGridRow(ch, map[ch.id.ifEmpty { ch.name }] ?: emptyList()) }
            // The focused row is clamped into the new rows; with no rows it becomes 0 and the
            // focused channel and programme become null.
            val safeRow = g.focusedRow.coerceIn(0, maxOf(0, built.lastIndex))
            val progs = built.getOrNull(safeRow)?.programmes ?: emptyList()
            val now = Instant.now().epochSecond
            // With selectBestLive the focus goes to the programme airing now, or to index 0 when
            // none is; otherwise the old index is kept but clamped to the row's length.
            val bestProgIdx = if (selectBestLive) {
                progs.indexOfFirst { it.startUtc <= now && it.endUtc > now }.coerceAtLeast(0)
            } else {
                g.focusedProgIdx.coerceIn(0, maxOf(0, progs.lastIndex))
            }
            _gridUi.value = _gridUi.value.copy(
                focusedRow = safeRow,
                focusedProgIdx = bestProgIdx,
                rows = built,
                focusedChannel = built.getOrNull(safeRow)?.channel,
                focusedProgramme = progs.getOrNull(bestProgIdx),
            )
        }
    }

    /**
     * A missing row does nothing; a missing programme index is still stored, with focusedProgramme
     * set to null, so activation then falls back to live.
     */
    fun selectGridCell(rowIdx: Int, progIdx: Int, activate: Boolean) {
        val g = _gridUi.value
        val row = g.rows.getOrNull(rowIdx) ?: return
        val prog = row.programmes.getOrNull(progIdx)
        _gridUi.value = g.copy(
            focusedRow = rowIdx,
            focusedProgIdx = progIdx,
            focusRegion = 1,
            openDropdown = -1,
            focusedChannel = row.channel,
            focusedProgramme = prog,
        )
        if (activate) activateGridSelection(false)
    }

    /**
     * Plays what the focused grid cell points to, using the same rules as the channel overlay:
     * archive for past programmes with catch-up, live for the current one unless restartLive asks
     * for archive.
     */
    fun activateGridSelection(restartLive: Boolean = false) {
        val g = _gridUi.value
        val ch = g.focusedChannel ?: return
        if (ch.streamUrl.isEmpty()) return
        val prog = g.focusedProgramme
        val now = Instant.now().epochSecond
        // A missing programme, or one without a start time, simply plays the channel live.
        if (prog != null && prog.startUtc > 0L) {
            val isLive = prog.startUtc <= now && prog.endUtc > now
            val isPast = prog.endUtc <= now
            val hasArch = ch.hasCatchup(settings.value.catchupEnabled)
            // A future programme, or a past one on a channel without catch-up, matches no branch,
            // so nothing happens.
            when {
                isLive && restartLive && hasArch -> playArchive(ch, prog)
                isLive -> playLive(ch)
                isPast && hasArch -> playArchive(ch, prog)
            }
        } else {
            playLive(ch)
        }
    }

    fun emitDiagnostic(diag: RemoteDiagnosticEvent) {
        // tryEmit does not suspend: if subscribers have not taken the 16 buffered events the new
        // one is not delivered, and with no subscribers it is discarded.
        _remoteDiagnostics.tryEmit(diag)
        if (_rootView.value == RootView.SETTINGS && _settingsUi.value.remoteTestOpen) {
            // History lines are newest first, and the list holds at most six: the new line plus
            // the five before it.
            val newHistory = listOf("${diag.hexCode} (${diag.keyName})  →  ${diag.action}") +
                _settingsUi.value.remoteHistory.take(5)
            _settingsUi.value = _settingsUi.value.copy(
                lastRemoteEvent = diag,
                remoteHistory = newHistory
            )
        }
    }

    fun onActionPressed(action: StbAction, isRepeat: Boolean): Boolean {
        // An open update modal takes every key first, so no screen behind it reacts until it
        // closes.
        if (appUpdateState.value.showModal) {
            return handleAppUpdateAction(action)
        }
        // Everything else routes by root view; each handler returns whether it used the key, so
        // unused keys can fall through to the platform.
        return when (_rootView.value) {
            RootView.HOME -> handleHomeAction(action)
            RootView.SETTINGS -> handleSettingsAction(action)
            RootView.PLAYER -> handlePlayerRootAction(action, isRepeat)
        }
    }

    /**
     * Focus index 0 is the primary action and 1 is dismiss; LEFT/UP and RIGHT/DOWN jump straight
     * to them.
     */
    private fun handleAppUpdateAction(action: StbAction): Boolean {
        val st = appUpdateState.value
        when (action) {
            StbAction.LEFT, StbAction.UP -> {
                appUpdateManager.setFocusedAction(0)
            }
            StbAction.RIGHT, StbAction.DOWN -> {
                appUpdateManager.setFocusedAction(1)
            }
            StbAction.SELECT -> {
                // While downloading, SELECT always dismisses, whichever button has focus.
                if (st.phase == AppUpdatePhase.DOWNLOADING || st.focusedActionIndex == 1) {
                    appUpdateManager.dismissModal()
                } else {
                    triggerUpdatePrimaryAction()
                }
            }
            StbAction.BACK -> {
                appUpdateManager.dismissModal()
            }
            else -> {}
        }
        // Always returns true, so every key is consumed while the modal is open, even keys it
        // ignores.
        return true
    }

    fun triggerUpdateCheck() {
        val st = appUpdateState.value
        // With an update already found, downloaded or waiting for install permission, the modal is
        // reopened instead of checking the server again.
        if (st.phase == AppUpdatePhase.AVAILABLE || st.phase == AppUpdatePhase.READY_TO_INSTALL || st.phase == AppUpdatePhase.PERMISSION_REQUIRED) {
            appUpdateManager.openModalIfAvailable()
        } else {
            appUpdateManager.checkForUpdates(manual = true)
        }
    }

    /**
     * Install-ready and permission-required states launch the installer; available and error
     * states start or retry the download; other phases do nothing.
     */
    fun triggerUpdatePrimaryAction() {
        val st = appUpdateState.value
        when (st.phase) {
            AppUpdatePhase.READY_TO_INSTALL, AppUpdatePhase.PERMISSION_REQUIRED -> {
                appUpdateManager.launchApkInstaller()
            }
            AppUpdatePhase.AVAILABLE, AppUpdatePhase.ERROR -> {
                appUpdateManager.startDownloadAndInstall()
            }
            else -> {}
        }
    }

    fun dismissUpdateModal() {
        appUpdateManager.dismissModal()
    }

    /**
     * Only BACK releases matter. A short BACK runs only when this press started the hold timer,
     * the hold did not complete and the player is still showing.
     */
    fun onActionReleased(action: StbAction) {
        if (action == StbAction.BACK) {
            val isTriggered = backHoldTriggered
            val holdTimerStarted = backHoldJob != null
            // Both flags are read before being reset, because cancelBackHold nulls backHoldJob and
            // the decision below needs the old values.
            backHoldTriggered = false
            cancelBackHold()
            if (!isTriggered && holdTimerStarted && _rootView.value == RootView.PLAYER) {
                executeShortBackInPlayer()
            }
        }
    }

    /**
     * Handles a BACK that arrives without the press/release pair: home ignores it, settings
     * handles it as a normal BACK and the player runs the short-BACK steps directly.
     */
    fun onSystemBackFallback() {
        when (_rootView.value) {
            RootView.HOME -> {}
            RootView.SETTINGS -> {
                onActionPressed(StbAction.BACK, false)
            }
            RootView.PLAYER -> {
                executeShortBackInPlayer()
            }
        }
    }

    /**
     * Key repeats and a timer already running are ignored, so holding the key starts exactly one
     * timer for each press.
     */
    private fun startPlayerBackHold(isRepeat: Boolean) {
        if (isRepeat) return
        if (backHoldJob != null) return
        backHoldTriggered = false
        backHoldJob = viewModelScope.launch {
            // Фаза начала отображения индикатора удержания
            delay(450L)
            // After 450 ms the hold indicator appears, but only if the player is still showing.
            if (_rootView.value == RootView.PLAYER) {
                _playerUi.value = _playerUi.value.copy(backHoldActive = true)
            }
            // Дожидаемся 3 сек (3000 мс) суммарно
            delay(2550L)
            // 450 + 2550 ms give the 3 s hold. The flag is set before cancelBackHold so the
            // release skips the short BACK; goHome does not suspend, so it still runs after the
            // job cancels itself.
            if (_rootView.value == RootView.PLAYER) {
                backHoldTriggered = true
                cancelBackHold()
                goHome()
            }
        }
    }

    /**
     * Short BACK steps back one level: it closes the track modal first, otherwise it goes from
     * player to channel selector, from selector to category drawer and then back to the player,
     * and in the guide it closes a dropdown before leaving.
     */
    private fun executeShortBackInPlayer() {
        val pUi = _playerUi.value
        if (pUi.trackModalVisible) {
            closeTrackModal()
            return
        }
        when (pUi.activeModule) {
            PlayerModule.TV_PLAYER -> {
                hideArchiveBarNow()
                switchModule(PlayerModule.CHANNEL_SELECTOR)
            }
            PlayerModule.CHANNEL_SELECTOR -> {
                if (_overlayUi.value.categoryDrawerOpen) {
                    switchModule(PlayerModule.TV_PLAYER)
                } else {
                    openCategoryDrawer()
                }
            }
            PlayerModule.TV_GUIDE -> {
                val g = _gridUi.value
                if (g.openDropdown >= 0) {
                    _gridUi.value = g.copy(openDropdown = -1)
                } else {
                    switchModule(PlayerModule.TV_PLAYER)
                }
            }
        }
    }

    /**
     * Nulls the job handle as well as cancelling it, which onActionReleased reads as "no hold
     * timer running".
     */
    private fun cancelBackHold() {
        backHoldJob?.cancel()
        backHoldJob = null
        if (_playerUi.value.backHoldActive) {
            _playerUi.value = _playerUi.value.copy(backHoldActive = false)
        }
    }

    // -------------------------------------------------------------
    // Маршрутизация HOME
    // -------------------------------------------------------------
    private fun handleHomeAction(action: StbAction): Boolean {
        // LEFT/RIGHT pick one of the two tiles and SELECT opens it; all other keys are returned as
        // unused.
        when (action) {
            StbAction.LEFT -> {
                _homeFocusTile.value = 0
                return true
            }
            StbAction.RIGHT -> {
                _homeFocusTile.value = 1
                return true
            }
            StbAction.SELECT -> {
                if (_homeFocusTile.value == 0) goPlayer() else goSettings()
                return true
            }
            else -> return false
        }
    }

    // -------------------------------------------------------------
    // Маршрутизация PLAYER
    // -------------------------------------------------------------
    private fun handlePlayerRootAction(action: StbAction, isRepeat: Boolean): Boolean {
        // Order matters here: BACK and MENU/GUIDE are handled before the track modal, so they
        // still work while it is open; the modal then consumes all other keys.
        val pUi = _playerUi.value

        if (action == StbAction.BACK) {
            // BACK only starts the hold timer on press; the short-BACK action happens on release
            // in onActionReleased.
            startPlayerBackHold(isRepeat)
            return true
        }

        // MENU and GUIDE both toggle between the guide and the full-screen player, also from the
        // channel selector.
        if (action == StbAction.MENU || action == StbAction.GUIDE) {
            val target = if (pUi.activeModule == PlayerModule.TV_GUIDE) {
                PlayerModule.TV_PLAYER
            } else {
                PlayerModule.TV_GUIDE
            }
            switchModule(target)
            return true
        }

        if (pUi.trackModalVisible) {
            val playerState = playbackState.value
            // Modal entries are all audio tracks, then one entry for no subtitles, then the
            // subtitle tracks; the +1 keeps the count at 1 or more, so the modulo below never
            // divides by zero.
            val totalTracks = playerState.audioTracks.size + 1 + playerState.subtitleTracks.size
            when (action) {
                StbAction.UP -> {
                    // Example: with 6 entries, UP at index 0 gives (0 - 1 + 6) % 6 = 5, wrapping
                    // to the last subtitle.
                    _playerUi.value = pUi.copy(trackModalFocusIdx = (pUi.trackModalFocusIdx - 1 + totalTracks) % totalTracks)
                }
                StbAction.DOWN -> {
                    _playerUi.value = pUi.copy(trackModalFocusIdx = (pUi.trackModalFocusIdx + 1) % totalTracks)
                }
                StbAction.SELECT -> {
                    activateTrackModalIndex(pUi.trackModalFocusIdx)
                }
                StbAction.RED -> {
                    closeTrackModal()
                }
                else -> {}
            }
            return true
        }

        // The channel selector and guide get their own handlers; the full-screen player checks its
        // keys below in a fixed order.
        return when (pUi.activeModule) {
            PlayerModule.CHANNEL_SELECTOR -> handleChannelOverlayAction(action)
            PlayerModule.TV_GUIDE -> handleEpgGridAction(action)
            PlayerModule.TV_PLAYER -> {
                // Colour keys in the full-screen player: RED opens tracks, GREEN cycles aspect,
                // YELLOW toggles the favourite, BLUE opens the channel selector.
                if (action == StbAction.RED) {
                    openTrackModal()
                    true
                } else if (action == StbAction.GREEN) {
                    cycleAspectMode()
                    true
                } else if (action == StbAction.YELLOW) {
                    toggleCurrentChannelFavorite()
                    true
                } else if (action == StbAction.BLUE) {
                    switchModule(PlayerModule.CHANNEL_SELECTOR)
                    true
                } else if ((playbackState.value.isArchiveMode || playbackState.value.isTimeshiftMode) && (
                    (
                        action == StbAction.PLAY || action == StbAction.PAUSE || action == StbAction.PLAY_PAUSE ||
                            action == StbAction.REWIND || action == StbAction.FAST_FORWARD || action == StbAction.STOP
                        ) ||
                        pUi.archiveBarVisible ||
                        action == StbAction.SELECT
                    ) &&
                    handleArchiveSeekBarAction(action)
                ) {
                    // Seek-bar handling applies only in archive or timeshift mode, and only for a
                    // media key, a SELECT or any key while the bar is visible; if the handler
                    // returns false, the key falls through to the branches below.
                    true
                } else if (action.name.startsWith("NUM_")) {
                    // The digit comes from the action's name after "NUM_", so NUM_7 appends "7".
                    val d = action.name.removePrefix("NUM_")
                    // A 0 with nothing typed is the previous-channel shortcut rather than a
                    // leading digit.
                    if (pUi.digitBuffer.isEmpty() && d == "0") {
                        recallPreviousChannel()
                    } else {
                        // At most four digits are kept; further digits are ignored but still
                        // restart the commit timer.
                        val nextBuf = if (pUi.digitBuffer.length < 4) pUi.digitBuffer + d else pUi.digitBuffer
                        _playerUi.value = pUi.copy(digitBuffer = nextBuf)
                        digitCommitJob?.cancel()
                        // Each digit restarts a 1.5 s timer; when it expires without another
                        // digit, the buffered number is tuned.
                        digitCommitJob = viewModelScope.launch {
                            delay(1500L)
                            commitDigitBuffer()
                        }
                    }
                    true
                } else if (action == StbAction.PREV_CH) {
                    recallPreviousChannel()
                    true
                } else if (pUi.digitBuffer.isNotEmpty() && action == StbAction.SELECT) {
                    // SELECT tunes a typed number at once instead of waiting for the timer.
                    commitDigitBuffer()
                    true
                } else {
                    when (action) {
                        // UP and CH_DOWN move to the previous list entry, DOWN and CH_UP to the
                        // next.
                        StbAction.UP, StbAction.CH_DOWN -> {
                            zapRelative(-1)
                            true
                        }
                        StbAction.DOWN, StbAction.CH_UP -> {
                            zapRelative(1)
                            true
                        }
                        StbAction.INFO -> {
                            // INFO shows the archive bar in archive mode, otherwise the now/next
                            // banner.
                            if (playbackState.value.isArchiveMode) {
                                showArchiveBar()
                            } else {
                                showZappingBanner(_playerUi.value.currentChannel)
                            }
                            true
                        }
                        StbAction.SELECT -> {
                            // Показать/спрятать банер зэппинга по нажатию OK в фоновое просмотра
                            if (pUi.zappingBannerVisible) {
                                hideZappingBannerNow()
                            } else {
                                showZappingBanner(_playerUi.value.currentChannel)
                            }
                            true
                        }
                        // LEFT and RIGHT are consumed with no action, so they do not fall through
                        // to the platform while watching.
                        StbAction.LEFT, StbAction.RIGHT -> {
                            true
                        }
                        else -> false
                    }
                }
            }
        }
    }

    /**
     * Turns a modal index into a track: indexes below the audio count pick audio, the index equal
     * to it picks no subtitles, and higher ones pick subtitle idx - aSize - 1. Example: 2 audio
     * tracks, index 2 is off and index 4 is subtitle 1.
     */
    private fun activateTrackModalIndex(idx: Int) {
        val pb = playbackState.value
        val aSize = pb.audioTracks.size
        if (idx >= 0 && idx < aSize) {
            val item = pb.audioTracks[idx]
            selectTrackOption("audio", item)
        } else if (idx == aSize) {
            selectTrackOption("sub", null)
        } else {
            val sIdx = idx - aSize - 1
            selectTrackOption("sub", pb.subtitleTracks.getOrNull(sIdx))
        }
    }

    private fun handleArchiveSeekBarAction(action: StbAction): Boolean {
        val pu = _playerUi.value
        val isArchive = playbackState.value.isArchiveMode
        // Archive seeks by 300 s (big) and 30 s (small); timeshift uses smaller steps of 30 s and
        // 15 s.
        val bigStep = if (isArchive) 300.0 else 30.0
        val smallStep = if (isArchive) 30.0 else 15.0

        // Media keys work whether or not the bar is shown
        when (action) {
            // STOP leaves archive or timeshift by replaying the current channel live; without a
            // current channel the key is still consumed.
            StbAction.STOP -> { // Go to live
                _playerUi.value.currentChannel?.let { playLive(it) }
                return true
            }
            // Each media key also shows the bar, which restarts its 5 s auto-hide timer.
            StbAction.PLAY -> { showArchiveBar(); playerEngine.setPaused(false); return true }
            StbAction.PAUSE -> { showArchiveBar(); playerEngine.setPaused(true); return true }
            StbAction.PLAY_PAUSE -> { showArchiveBar(); playerEngine.togglePause(); return true }
            StbAction.REWIND -> { showArchiveBar(); playerEngine.seekRelative(-bigStep); return true }
            StbAction.FAST_FORWARD -> { showArchiveBar(); playerEngine.seekRelative(bigStep); return true }
            else -> {}
        }

        // Only SELECT can open the seek bar
        if (!pu.archiveBarVisible) {
            // With the bar hidden only SELECT is used (to open it); other keys return false so the
            // full-screen player handlers see them.
            return when (action) {
                StbAction.SELECT -> { showArchiveBar(); true }
                else -> false
            }
        }

        // Any key reaching the visible bar restarts the auto-hide timer.
        scheduleArchiveAutoHide()

        // Focus area 0 is the timeline strip, area 1 the row of four action buttons.
        if (pu.archiveBarFocusArea == 0) {
            // Timeline strip focused — D-DOWN goes to the action buttons
            return when (action) {
                StbAction.LEFT  -> { playerEngine.seekRelative(-smallStep); true }
                StbAction.RIGHT -> { playerEngine.seekRelative(smallStep); true }
                StbAction.UP   -> { playerEngine.seekRelative(bigStep); true }
                // Moving down focuses button 3, the go-live button, first.
                StbAction.DOWN -> { _playerUi.value = pu.copy(archiveBarFocusArea = 1, archiveBarActionIdx = 3); true }
                StbAction.SELECT -> { playerEngine.togglePause(); true }
                StbAction.BACK -> { hideArchiveBarNow(); true }
                else -> false
            }
        } else {
            // Action buttons focused — D-UP returns to timeline, BACK hides the bar
            return when (action) {
                // Buttons wrap among four slots: 0 rewinds, 1 toggles pause, 2 skips forward, 3
                // returns to live.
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
                StbAction.DOWN -> false
                else -> false
            }
        }
    }

    /**
     * Handles, in order: GUIDE, YELLOW, the category drawer, the top bar, BACK, then the three
     * columns (channels, programmes, detail), which each read their own focus field.
     */
    private fun handleChannelOverlayAction(action: StbAction): Boolean {
        val ou = _overlayUi.value

        if (action == StbAction.GUIDE) {
            switchModule(PlayerModule.TV_GUIDE)
            return true
        }

        // Yellow = toggle favorite for the currently selected channel
        if (action == StbAction.YELLOW) {
            // After the favourite toggle the filtered list may have changed, so the channel's
            // index is looked up again; if it was removed from the list, focus falls back to index
            // 0.
            ou.selectedChannel?.let { ch ->
                val added = configManager.toggleFavorite(ch.id)
                channelRepository.refreshFavoritesFilter()
                showToast(configManager.tr(if (added) "favorite_added" else "favorite_removed"))
                val list = filteredChannels.value
                var newIdx = list.indexOfFirst { it.id == ch.id }.coerceAtLeast(0)
                _overlayUi.value = ou.copy(
                    channelIndex = newIdx,
                    selectedChannel = list.getOrNull(newIdx)
                )
            }
            return true
        }

        // ── Category drawer mode ──
        if (ou.categoryDrawerOpen) {
            // In the drawer every key is consumed; UP and DOWN wrap around the category list.
            val cats = categories.value
            when (action) {
                StbAction.UP -> {
                    if (cats.isNotEmpty())
                        _overlayUi.value = ou.copy(categoryFocusIndex = (ou.categoryFocusIndex - 1 + cats.size) % cats.size)
                }
                StbAction.DOWN -> {
                    if (cats.isNotEmpty())
                        _overlayUi.value = ou.copy(categoryFocusIndex = (ou.categoryFocusIndex + 1) % cats.size)
                }
                StbAction.LEFT -> { /* stay */ }
                // Confirming opens the focused category; a focus index outside the list only
                // closes the drawer.
                StbAction.RIGHT, StbAction.SELECT -> {
                    cats.getOrNull(ou.categoryFocusIndex)?.let { selectCategory(it.id) }
                        ?: run { _overlayUi.value = ou.copy(categoryDrawerOpen = false) }
                }
                StbAction.BACK -> switchModule(PlayerModule.TV_PLAYER)
                else -> {}
            }
            return true
        }

        // ── Top bar mode ──
        if (ou.topBarFocused) {
            // The top bar has five entries and LEFT/RIGHT wrap among them, e.g. LEFT at 0 goes to
            // 4.
            when (action) {
                StbAction.LEFT -> _overlayUi.value = ou.copy(topBarIndex = (ou.topBarIndex - 1 + 5) % 5)
                StbAction.RIGHT -> _overlayUi.value = ou.copy(topBarIndex = (ou.topBarIndex + 1) % 5)
                StbAction.DOWN -> _overlayUi.value = ou.copy(topBarFocused = false)
                StbAction.SELECT -> {
                    // Entries: 0 category drawer, 1 back to the player, 2 return to the list, 3
                    // guide, 4 settings.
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

        // Channels and programmes are read here and used by the column handlers below.
        val chList = filteredChannels.value
        val progs = ou.programmes

        when (ou.focusCol) {
            0 -> { // Channels column
                when (action) {
                    StbAction.UP -> {
                        // UP at the first channel moves focus to the top bar's first entry instead
                        // of wrapping.
                        if (ou.channelIndex > 0) selectChannelInOverlay(ou.channelIndex - 1)
                        else _overlayUi.value = ou.copy(topBarFocused = true, topBarIndex = 0)
                    }
                    StbAction.DOWN -> {
                        // DOWN stops at the last channel; RIGHT below moves to programmes only
                        // when some are loaded.
                        if (ou.channelIndex < chList.lastIndex) selectChannelInOverlay(ou.channelIndex + 1)
                    }
                    StbAction.LEFT -> {
                        openCategoryDrawer()
                    }
                    StbAction.RIGHT -> {
                        if (progs.isNotEmpty()) _overlayUi.value = ou.copy(focusCol = 1)
                    }
                    StbAction.SELECT -> { 
                        ou.selectedChannel?.let { playLive(it) } 
                    }
                    // Channel-page keys jump eight rows, clamped to the first and last channel.
                    StbAction.CH_UP -> if (chList.isNotEmpty()) selectChannelInOverlay((ou.channelIndex - 8).coerceAtLeast(0))
                    StbAction.CH_DOWN -> if (chList.isNotEmpty()) selectChannelInOverlay((ou.channelIndex + 8).coerceAtMost(chList.lastIndex))
                    else -> return false
                }
            }
            1 -> { // Programmes column
                when (action) {
                    StbAction.UP -> {
                        // UP at the first programme moves to the top bar's third entry (index 2).
                        if (ou.progIndex > 0) selectProgrammeInOverlay(ou.progIndex - 1)
                        else _overlayUi.value = ou.copy(topBarFocused = true, topBarIndex = 2)
                    }
                    StbAction.DOWN -> {
                        // DOWN stops at the last programme; SELECT plays it according to
                        // activateProgrammeInOverlay.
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
                            // UP scrolls the description back one step until step 0, then goes to
                            // the top bar's guide entry (index 3).
                            _overlayUi.value = ou.copy(detailScrollStep = ou.detailScrollStep - 1)
                        } else {
                            // Already at top — go to top bar
                            _overlayUi.value = ou.copy(topBarFocused = true, topBarIndex = 3)
                        }
                    }
                    // DOWN adds one scroll step with no upper limit set here.
                    StbAction.DOWN -> _overlayUi.value = ou.copy(detailScrollStep = ou.detailScrollStep + 1)
                    else -> return false
                }
            }
        }
        return true
    }

    /**
     * Handles an open dropdown first (it consumes every key), then GUIDE/BACK, BLUE and YELLOW,
     * then the top bar, and finally moving around the grid.
     */
    private fun handleEpgGridAction(action: StbAction): Boolean {
        val g = _gridUi.value

        // If dropdown is open, intercept UP / DOWN / SELECT / BACK
        if (g.openDropdown != -1) {
            // Days have five entries and hours four; the category count is raised to at least 1 so
            // the modulo below cannot divide by zero when no categories exist.
            val dropdownItemCount = when(g.openDropdown) {
                0 -> 5 // days: -2, -1, 0 (today), 1, 2
                1 -> 4 // hours: 06:00, 12:00, 18:00, 22:00
                else -> categories.value.size.coerceAtLeast(1)
            }
            when (action) {
                StbAction.UP -> {
                    // Adding dropdownItemCount before the modulo keeps the index from going negative.
                    // For example, UP at index 0 of the day list gives (0 - 1 + 5) % 5 = 4, so it
                    // wraps to the last entry.
                    _gridUi.value = g.copy(dropdownIndex = (g.dropdownIndex - 1 + dropdownItemCount) % dropdownItemCount)
                }
                StbAction.DOWN -> {
                    _gridUi.value = g.copy(dropdownIndex = (g.dropdownIndex + 1) % dropdownItemCount)
                }
                StbAction.SELECT -> {
                    when (g.openDropdown) {
                        0 -> { // Select Day
                            // Index 0..4 maps to offsets -2..2, matching toggleGridDropdown's
                            // dayOffset + 2 mapping.
                            val offsets = listOf(-2, -1, 0, 1, 2)
                            val newOffset = offsets[g.dropdownIndex]
                            // Preserve the currently selected Hour (from g.windowStartUtc)
                            val currentHour = Instant.ofEpochSecond(g.windowStartUtc).atZone(ZoneId.systemDefault()).hour
                            // The hour comes from the current window start in the local zone, so
                            // changing the day keeps, for example, an 18:00 window at 18:00.
                            jumpGridToDayAndHour(newOffset, currentHour)
                        }
                        1 -> { // Select Hour
                            // The hour entries are fixed starting points; the day offset is kept
                            // from the current grid state.
                            val hours = listOf(6, 12, 18, 22)
                            val newHour = hours[g.dropdownIndex]
                            val currentOffset = g.dayOffset
                            jumpGridToDayAndHour(currentOffset, newHour)
                        }
                        else -> { // Select Category
                            // A category index outside the list only closes the dropdown.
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

        // The top bar has seven entries and LEFT/RIGHT wrap among them; every key in this region
        // is consumed.
        if (g.focusRegion == 0) {
            // Region0: Top bar
            when (action) {
                StbAction.LEFT -> {
                    _gridUi.value = g.copy(topBarIndex = (g.topBarIndex - 1 + 7) % 7)
                }
                StbAction.RIGHT -> {
                    _gridUi.value = g.copy(topBarIndex = (g.topBarIndex + 1) % 7)
                }
                StbAction.DOWN -> {
                    _gridUi.value = g.copy(focusRegion = 1)
                }
                StbAction.SELECT -> {
                    // Entries 0–2 open the day, hour and category dropdowns, 3 returns to the
                    // player, 4 opens the channel selector, 5 goes to the grid and 6 opens
                    // settings.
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
            // LEFT moves to the earlier programme in the row; at the first programme it moves the
            // window back 30 minutes and reloads with focus on index 0.
            StbAction.LEFT -> {
                val row = g.rows.getOrNull(g.focusedRow)
                val progs = row?.programmes ?: emptyList()
                if (g.focusedProgIdx > 0) {
                    val newIdx = g.focusedProgIdx - 1
                    _gridUi.value = g.copy(focusedProgIdx = newIdx, focusedProgramme = progs.getOrNull(newIdx))
                } else {
                    _gridUi.value = g.copy(windowStartUtc = g.windowStartUtc - 1800L, focusedProgIdx = 0)
                    loadGridData(selectBestLive = false)
                }
                true
            }
            StbAction.UP -> {
                // UP moves within the visible rows; at the top row it scrolls the list by one row
                // if possible, otherwise focus goes to the top bar.
                if (g.focusedRow > 0) {
                    val newIdx = g.focusedRow - 1
                    _gridUi.value = g.copy(focusedRow = newIdx)
                    focusBestProgrammeInGridRow(newIdx)
                } else {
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
                // RIGHT moves to the next programme; past the last one it moves the window 30
                // minutes forward and reloads.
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
                // DOWN at the bottom row scrolls by one only while channels remain below the
                // visible range; at the end of the list it does nothing.
                if (g.focusedRow < g.rows.lastIndex) {
                    val newIdx = g.focusedRow + 1
                    _gridUi.value = g.copy(focusedRow = newIdx)
                    focusBestProgrammeInGridRow(newIdx)
                } else {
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
                // Pages back by one screen of rows, clamped at 0, and focuses the first row on the
                // live programme.
                _gridUi.value = g.copy(visibleRowStart = Math.max(0, g.visibleRowStart - g.visibleRowCount), focusedRow = 0)
                loadGridData(selectBestLive = true)
                true
            }
            StbAction.CH_DOWN -> {
                if (g.visibleRowStart + g.visibleRowCount < allCount) {
                    // Example: start 5, 5 rows, 12 channels gives start 10, showing rows 10–11;
                    // the clamp only keeps the start within the list.
                    _gridUi.value = g.copy(visibleRowStart = (g.visibleRowStart + g.visibleRowCount).coerceAtMost(Math.max(0, allCount - 1)), focusedRow = 0)
                    loadGridData(selectBestLive = true)
                }
                true
            }
            else -> false
        }
    }

    /**
     * Focuses the given row on the programme airing now, or on its first programme when none is; a
     * row index outside the rows does nothing.
     */
    private fun focusBestProgrammeInGridRow(rowIdx: Int) {
        val g = _gridUi.value
        val row = g.rows.getOrNull(rowIdx) ?: return
        val now = Instant.now().epochSecond
        val currentIdx = row.programmes.indexOfFirst { it.startUtc <= now && it.endUtc > now }.coerceAtLeast(0)
        _gridUi.value = g.copy(
            focusedRow = rowIdx,
            focusedProgIdx = currentIdx,
            focusedChannel = row.channel,
            focusedProgramme = row.programmes.getOrNull(currentIdx)
        )
    }

    // ── Settings ──

    private fun maxItemsForSection(sec: Int) = when (sec) {
        // Item counts per settings section used to bound the content cursor; section 4 has no
        // items because selecting it goes home.
        0 -> 8; 1 -> 2; 2 -> 10; 3 -> 3; else -> 0
    }

    private fun handleSettingsAction(action: StbAction): Boolean {
        val s = _settingsUi.value
        // While the virtual keyboard is open, keys are returned as unused so the keyboard receives
        // them.
        if (s.vkTarget.isNotEmpty()) return false

        // Remote test fullscreen — SELECT or BACK exits, other keys are swallowed
        if (s.remoteTestOpen) {
            // The remote test view consumes every key so all of them can be recorded; only SELECT
            // and BACK close it.
            if (action == StbAction.SELECT || action == StbAction.BACK) {
                _settingsUi.value = s.copy(remoteTestOpen = false)
            }
            return true
        }

        // Global MENU exit
        if (action == StbAction.MENU) { goHome(); return true }

        if (s.focusPane == 0) {
            return when (action) {
                StbAction.UP -> {
                    // The sidebar has five sections and wraps; changing section resets the content
                    // cursor to the first item.
                    _settingsUi.value = s.copy(sectionIndex = (s.sectionIndex - 1 + 5) % 5, contentIndex = 0)
                    true
                }
                StbAction.DOWN -> {
                    _settingsUi.value = s.copy(sectionIndex = (s.sectionIndex + 1) % 5, contentIndex = 0)
                    true
                }
                StbAction.RIGHT, StbAction.SELECT -> {
                    // Section 4 is the exit entry and goes home instead of opening a content pane.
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
            // In the content pane UP and DOWN stay within 0..maxCnt-1 and do not wrap.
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
                        // RIGHT raises catch-up days by one up to 30; LEFT lowers them down to 1.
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
                // SELECT runs the item's action; for value items this matches a RIGHT press,
                // except for catch-up days, which cycle differently.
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

    fun activateSettingsItem(section: Int, itemIdx: Int) {
        // The positional copy sets the first three constructor properties of SettingsUiState, in
        // the same (section, 1, index) pattern as selectSettingsSection, before the item's action
        // runs.
        _settingsUi.value = _settingsUi.value.copy(section, 1, itemIdx)
        when (section) {
            0 -> { // Общее / IPTV
                when (itemIdx) {
                    0 -> { // M3U URL
                        // Opening the keyboard stores which field it edits and the text to start
                        // from; closeVirtualKeyboard reads the target back.
                        _settingsUi.value = _settingsUi.value.copy(vkTarget = "m3u", vkInitialValue = settings.value.m3uUrl)
                    }
                    1 -> { // Update Playlist
                        fetchM3u(settings.value.m3uUrl)
                    }
                    2 -> { // EPG URL
                        _settingsUi.value = _settingsUi.value.copy(vkTarget = "epg", vkInitialValue = settings.value.epgUrl)
                    }
                    3 -> { // Update Frequency
                        cycleUpdateFreq(1)
                    }
                    4 -> { // Update EPG Now
                        refreshEpg()
                    }
                    5 -> { // Catchup
                        // Catch-up on/off only changes the setting; hasCatchup reads it later when
                        // archive playback is chosen.
                        configManager.updateSettings { s -> s.copy(catchupEnabled = !s.catchupEnabled) }
                    }
                    6 -> { // Catchup Days
                        val cur = settings.value.catchupDays
                        // SELECT counts up to 14 and then wraps to 3, so 14 → 3 and any value of
                        // 14 or more (for example 20 set with RIGHT) also goes to 3.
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
                    1 -> _settingsUi.value = _settingsUi.value.copy(remoteTestOpen = true, remoteHistory = emptyList())
                }
            }
            2 -> { // Плеер
                when (itemIdx) {
                    0, 1, 2 -> {
                        // Items 0–2 pick an aspect mode directly by index and apply it to the
                        // active engine at once.
                        val modes = listOf("original", "4:3", "zoom")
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
                        // Language toggles between "de" and "ru"; any other stored value becomes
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

    /**
     * A null value means the keyboard was cancelled and nothing is saved; the target and initial
     * text are cleared either way.
     */
    fun closeVirtualKeyboard(acceptedValue: String?) {
        val target = _settingsUi.value.vkTarget
        if (acceptedValue != null) {
            if (target == "m3u") {
                configManager.updateSettings { s -> s.copy(m3uUrl = acceptedValue) }
            } else if (target == "epg") {
                configManager.updateSettings { s -> s.copy(epgUrl = acceptedValue) }
            }
        }
        _settingsUi.value = _settingsUi.value.copy(vkTarget = "", vkInitialValue = "")
    }

    fun closeRemoteTest() {
        // Closing the remote test keeps its history; activateSettingsItem clears it the next time
        // the test opens.
        _settingsUi.value = _settingsUi.value.copy(remoteTestOpen = false)
    }

    fun selectSettingsSection(sec: Int) {
        // Section 4 is the exit entry; other sections open with the content pane focused on the
        // first item.
        if (sec == 4) {
            goHome()
            return
        }
        _settingsUi.value = _settingsUi.value.copy(sec, 1, 0)
    }

    /**
     * Cycles 6 → 12 → 24 → off (0) → 6 hours; an unlisted stored value counts as 12 (index 1). The
     * scheduler is restarted so the new interval applies at once.
     */
    fun cycleUpdateFreq(delta: Int) {
        val opts = listOf(6, 12, 24, 0)
        val currentIdx = opts.indexOf(settings.value.updateIntervalHours).let { if (it < 0) 1 else it }
        val nextIdx = (currentIdx + delta + opts.size) % opts.size
        val nextFreq = opts[nextIdx]
        configManager.updateSettings { s -> s.copy(updateIntervalHours = nextFreq) }
        startEpgScheduler()
    }

    fun cycleEpgTimeOffset(deltaHours: Int) {
        // Steps by whole hours and clamps to ±720 minutes, so +1 at +12 h stays at +12 h.
        val nextMin = (settings.value.epgTimeOffsetMinutes + (deltaHours * 60)).coerceIn(-12 * 60, 12 * 60)
        configManager.updateSettings { s -> s.copy(epgTimeOffsetMinutes = nextMin) }
    }

    /**
     * Scale levels run from -4 to 2 and wrap, so +1 at 2 gives -4; an unlisted value counts as 0
     * (index 4).
     */
    fun cycleUiScale(delta: Int) {
        val opts = listOf(-4, -3, -2, -1, 0, 1, 2)
        val currentIdx = opts.indexOf(settings.value.uiScaleLevel).let { if (it < 0) 4 else it }
        val nextIdx = (currentIdx + delta + opts.size) % opts.size
        configManager.updateSettings { s -> s.copy(uiScaleLevel = opts[nextIdx]) }
    }

    fun setUiScaleLevel(level: Int) {
        // Direct setter clamped to the same -4..2 range as the cycle.
        configManager.updateSettings { s -> s.copy(uiScaleLevel = level.coerceIn(-4, 2)) }
    }

    /**
     * Cycles low → normal → high → max and wraps; an unknown value counts as normal. The new
     * profile is passed to reconfigure directly, together with the other current settings.
     */
    fun cycleBufferProfile(delta: Int) {
        val opts = listOf("low", "normal", "high", "max")
        val currentIdx = opts.indexOf(settings.value.bufferProfile).let { if (it < 0) 1 else it }
        val nextIdx = (currentIdx + delta + opts.size) % opts.size
        val newProfile = opts[nextIdx]
        configManager.updateSettings { s -> s.copy(bufferProfile = newProfile) }
        playerEngine.reconfigure(newProfile, settings.value.fpsAdaptionMode, settings.value.hdmiPassthrough, settings.value.liveStreamPrebuffer)
    }

    /**
     * The new flag goes to the engine directly, not read back from settings.
     */
    fun toggleLiveStreamPrebuffer() {
        val next = !settings.value.liveStreamPrebuffer
        configManager.updateSettings { s -> s.copy(liveStreamPrebuffer = next) }
        playerEngine.reconfigure(settings.value.bufferProfile, settings.value.fpsAdaptionMode, settings.value.hdmiPassthrough, next)
    }

    /**
     * Cycles off → seamless → full and wraps; an unknown value counts as seamless.
     */
    fun cycleFpsAdaption(delta: Int) {
        val opts = listOf("off", "seamless", "full")
        val currentIdx = opts.indexOf(settings.value.fpsAdaptionMode).let { if (it < 0) 1 else it }
        val nextIdx = (currentIdx + delta + opts.size) % opts.size
        val newFps = opts[nextIdx]
        configManager.updateSettings { s -> s.copy(fpsAdaptionMode = newFps) }
        currentEngine().reconfigure(settings.value.bufferProfile, newFps, settings.value.hdmiPassthrough, settings.value.liveStreamPrebuffer)
    }

    /**
     * The new passthrough value goes to the active engine together with the current buffer, fps
     * and prebuffer settings.
     */
    fun toggleHdmiPassthrough() {
        val next = !settings.value.hdmiPassthrough
        configManager.updateSettings { s -> s.copy(hdmiPassthrough = next) }
        currentEngine().reconfigure(settings.value.bufferProfile, settings.value.fpsAdaptionMode, next, settings.value.liveStreamPrebuffer)
    }

    fun toggleLocalTimeshift() {
        val next = !settings.value.localTimeshiftEnabled
        configManager.updateSettings { s -> s.copy(localTimeshiftEnabled = next) }
        // Turning timeshift off also ends any running proxy session; turning it on affects only
        // later playLive calls on HLS channels.
        if (!next) {
            timeshiftProxy.stopSession()
        }
    }

    /**
     * Channel, archive programme and mode are captured before the switch, because stopping the old
     * engine and switching playbackState to the other engine's flow would lose them.
     */
    fun cyclePlayerEngine() {
        val currentType = settings.value.playerEngineType
        val nextEngine = if (currentType == "mpv") "exoplayer" else "mpv"
        val wasInPlayer = _rootView.value == RootView.PLAYER
        val currentChannel = _playerUi.value.currentChannel
        val archiveProg = _playerUi.value.archiveProgramme
        val wasArchive = playbackState.value.isArchiveMode

        // Stop the current engine and switch the engine type
        currentEngine().stop()
        configManager.updateSettings { s -> s.copy(playerEngineType = nextEngine) }

        // currentEngine() reads settings on each call, so once settings.value holds the new type
        // these calls reach the other engine and carry the aspect and buffer settings over.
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
            // After the switch an archive programme restarts from its beginning (offset 0), not
            // from the old position; live playback starts again at the live edge.
            if (wasArchive && archiveProg != null) {
                playArchive(currentChannel, archiveProg)
            } else {
                playLive(currentChannel)
            }
        }
    }

    /**
     * Last-channel state and settings are saved before the server and engines shut down; the EPG
     * read database is closed last.
     */
    override fun onCleared() {
        super.onCleared()
        configManager.flushLastChannel()
        configManager.saveSettings()
        webConfigServer.stop()
        playerEngine.release()
        epgManager.closeReadDb()
    }
}
