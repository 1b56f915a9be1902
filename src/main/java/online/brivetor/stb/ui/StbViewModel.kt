package online.brivetor.stb.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.time.Instant
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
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
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import online.brivetor.stb.core.AppUpdateManager
import online.brivetor.stb.core.AppUpdateState
import online.brivetor.stb.core.CategoryEntry
import online.brivetor.stb.core.ChannelInfo
import online.brivetor.stb.core.ChannelRepository
import online.brivetor.stb.core.ConfigManager
import online.brivetor.stb.core.EpgManager
import online.brivetor.stb.core.EpgProgressState
import online.brivetor.stb.core.M3uParser
import online.brivetor.stb.core.NetworkInfoProvider
import online.brivetor.stb.core.NetworkStatus
import online.brivetor.stb.core.StbSettings
import online.brivetor.stb.core.WebConfigServer
import online.brivetor.stb.input.RemoteDiagnosticEvent
import online.brivetor.stb.player.ExoPlayerEngine
import online.brivetor.stb.player.LocalHlsTimeshiftProxy
import online.brivetor.stb.player.MediaTrackItem
import online.brivetor.stb.player.MpvPlayerEngine
import online.brivetor.stb.player.PlayerPlaybackState
import online.brivetor.stb.player.StbPlayerEngine

class StbViewModel(application: Application) : AndroidViewModel(application) {

    private val appContext = application.applicationContext
    private val configDir = File(appContext.filesDir, "config")
    private val dataDir = File(appContext.filesDir, "data")

    /**
     * Shared by the update manager, the timeshift proxy and the Exo engine: 15 s to connect, 45 s
     * between reads, with redirects followed, including between http and https.
     */
    val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(45, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .build()

    val configManager = ConfigManager(configDir, dataDir, viewModelScope)
    val channelRepository = ChannelRepository(configManager)
    val epgManager = EpgManager(configManager.epgDbFile, configManager)
    val appUpdateManager = AppUpdateManager(appContext, okHttpClient, viewModelScope)
    val appUpdateState: StateFlow<AppUpdateState> = appUpdateManager.state
    private val timeshiftProxy = LocalHlsTimeshiftProxy(okHttpClient, viewModelScope)
    val exoEngine = ExoPlayerEngine(
        context = appContext,
        okHttpClient = okHttpClient,
        viewModelScope = viewModelScope,
        initialBufferProfile = configManager.settings.value.bufferProfile,
        initialFpsAdaptionMode = configManager.settings.value.fpsAdaptionMode,
        initialHdmiPassthrough = configManager.settings.value.hdmiPassthrough,
        initialLiveStreamPrebuffer = configManager.settings.value.liveStreamPrebuffer,
        onArchivePlaybackEnded = { handleArchivePlaybackEnded() },
        onVideoFpsDetected = { fps -> _detectedVideoFps.value = fps },
    )
    /**
     * This getter must not run before mpvInitialized's own initializer below, or that initializer
     * would set the flag back to false after the engine was created.
     */
    val mpvEngine: MpvPlayerEngine by lazy {
        mpvInitialized = true
        MpvPlayerEngine(
            context = appContext,
            viewModelScope = viewModelScope,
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
     * Each call picks the engine again through currentEngine(), so changing playerEngineType in
     * settings sends later calls to the other engine without rebuilding this object.
     */
    val playerEngine: StbPlayerEngine = object : StbPlayerEngine {
        // A getter, not a stored value, because playbackState is declared further down and is
        // still null while this object is being built.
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
        // The pending start job and the timeshift session are cleared first, so a start still in
        // flight cannot bring playback back after the engine stops.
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
        // Both engines are released, not just the current one, because the engine type may have
        // changed while the other engine was in use.
        override fun release() {
            playLiveJob?.cancel()
            timeshiftProxy.release()
            exoEngine.release()
            if (mpvInitialized) mpvEngine.release()
        }
    }

    /**
     * The callback only launches work in viewModelScope, so it returns at once and the work is
     * cancelled together with the ViewModel.
     */
    private val webConfigServer = WebConfigServer(
        configManager = configManager,
        channelRepository = channelRepository,
        epgManager = epgManager,
        port = 8080,
        onConfigChanged = { m3uChanged, epgChanged ->
            viewModelScope.launch { webConfigChanged(m3uChanged, epgChanged) }
        },
    )

    val settings: StateFlow<StbSettings> = configManager.settings
    val translations: StateFlow<Map<String, String>> = configManager.translations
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

    val categories: StateFlow<List<CategoryEntry>> = channelRepository.groups
    val currentCategory: StateFlow<String> = channelRepository.currentGroup
    val filteredChannels: StateFlow<List<ChannelInfo>> = channelRepository.filteredChannels
    val totalChannelCount: StateFlow<Int> = channelRepository.totalCount

    private val _rootView = MutableStateFlow(RootView.HOME)
    val rootView: StateFlow<RootView> = _rootView.asStateFlow()

    private val _homeFocusTile = MutableStateFlow(0)
    val homeFocusTile: StateFlow<Int> = _homeFocusTile.asStateFlow()

    private val _networkStatus = MutableStateFlow(NetworkStatus())
    val networkStatus: StateFlow<NetworkStatus> = _networkStatus.asStateFlow()
    private val _playerUi = MutableStateFlow(PlayerUiState())
    val playerUi: StateFlow<PlayerUiState> = _playerUi.asStateFlow()

    private val _overlayUi = MutableStateFlow(ChannelOverlayUiState())
    val overlayUi: StateFlow<ChannelOverlayUiState> = _overlayUi.asStateFlow()

    private val _gridUi = MutableStateFlow(EpgGridUiState())
    val gridUi: StateFlow<EpgGridUiState> = _gridUi.asStateFlow()

    private val _settingsUi = MutableStateFlow(SettingsUiState())
    val settingsUi: StateFlow<SettingsUiState> = _settingsUi.asStateFlow()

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

    @Volatile private var isAppInForeground = true
    private var initialStarted = false
    private var toastJob: Job? = null
    private var playLiveJob: Job? = null
    private var epgSchedulerJob: Job? = null
    private var zappingHideJob: Job? = null
    private var archiveHideJob: Job? = null
    private var overlayEpgJob: Job? = null
    private var digitCommitJob: Job? = null
    private var backHoldJob: Job? = null
    private var touchHudHideJob: Job? = null
    private var backHoldTriggered = false
    @Volatile private var resumeArchiveOffsetSec = 0L

    init {
        configManager.load()
        // Both engines were built from settings read before load() ran, so this call pushes the
        // loaded buffer, fps, passthrough and prebuffer values into the engine that is active now.
        playerEngine.reconfigure(
            configManager.settings.value.bufferProfile,
            configManager.settings.value.fpsAdaptionMode,
            configManager.settings.value.hdmiPassthrough,
            configManager.settings.value.liveStreamPrebuffer,
        )
        // This is sampled once here. The ticker started below takes over from then on.
        _networkStatus.value = NetworkInfoProvider.getStatus(appContext)
        // The cached playlist is parsed on the constructing thread. An empty parse result leaves
        // the repository as it was.
        if (configManager.cachedM3uFile.exists()) {
            val cached = M3uParser.parseFile(configManager.cachedM3uFile)
            if (cached.isNotEmpty()) {
                channelRepository.setChannels(cached)
            }
        }
        // With a usable playlist the app opens straight into the player.
        val startInPlayer = configManager.hasValidM3u()
        _rootView.value = if (startInPlayer) RootView.PLAYER else RootView.HOME
        // Home gets focus tile 1 when there is no usable playlist. The player start resets it to
        // 0.
        _homeFocusTile.value = if (!startInPlayer) 1 else 0
        webConfigServer.start(viewModelScope)
        startClockAndNetworkTicker()
        startStartupRefreshes()
        startEpgScheduler()
        // A valid playlist setting can still come with no cached channels. Autostart needs both,
        // and initialStarted records that it happened.
        if (startInPlayer && channelRepository.totalCount.value > 0) {
            initialStarted = true
            startLastOrFirstChannel()
        }
    }
}
