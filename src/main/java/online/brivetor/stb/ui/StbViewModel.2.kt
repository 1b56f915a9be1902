package online.brivetor.stb.ui

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import online.brivetor.stb.core.M3uParser
import online.brivetor.stb.core.NetworkInfoProvider
import online.brivetor.stb.core.NetworkStatus
import online.brivetor.stb.core.WebConfigServer

class StbViewModel(application: Application) : AndroidViewModel(application) {
    private lateinit var appContext: Context
    private lateinit var webConfigServer: WebConfigServer
    private lateinit var _rootView: MutableStateFlow<RootView>
    private lateinit var _networkStatus: MutableStateFlow<NetworkStatus>
    private lateinit var _playerUi: MutableStateFlow<PlayerUiState>
    private lateinit var _settingsUi: MutableStateFlow<SettingsUiState>
    private lateinit var _nowSec: MutableStateFlow<Long>
    private var initialStarted = false
    private var epgSchedulerJob: Job? = null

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

    private fun startStartupRefreshes() {
        viewModelScope.launch {
            kotlinx.coroutines.delay(1500)
            if (configManager.hasValidM3u()) {
                fetchM3u(configManager.settings.value.m3uUrl)
            }
        }
        viewModelScope.launch {
            kotlinx.coroutines.delay(4000)
            val epgUrl = configManager.settings.value.epgUrl
            if (epgUrl.isNotEmpty()) {
                val epgFile = configManager.getEpgDbFile()
                val intervalHours = configManager.settings.value.updateIntervalHours
                val ageSeconds = if (epgFile.exists()) {
                    ((System.currentTimeMillis() - epgFile.lastModified()) / 1000)
                } else {
                    // A missing file gets the largest age, so it can never pass the age check
                    // below.
                    Long.MAX_VALUE
                }

                // The stored EPG is reused only if it is non-trivial in size and younger than the update interval
                val dbExistsAndValid = epgFile.exists() && epgFile.length() > 8192L
                // An interval of 0 or less marks the stored EPG as stale on every start. With 12
                // hours, a file counts as fresh while under 43200 seconds old.
                val isEpgValid = dbExistsAndValid && intervalHours > 0 && ageSeconds < intervalHours.toLong() * 3600L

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

    private fun startEpgScheduler() {
        // Cancelling the previous loop first keeps a single scheduler running across repeated
        // calls.
        epgSchedulerJob?.cancel()
        epgSchedulerJob = viewModelScope.launch {
            while (isActive) {
                val intervalHours = configManager.settings.value.updateIntervalHours
                // With no interval set, the setting is checked again each minute, so enabling it
                // takes effect within about a minute.
                if (intervalHours <= 0) {
                    kotlinx.coroutines.delay(60 * 1000)
                    continue
                }
                // The first refresh comes a full interval after start. With 6 hours, the wait is
                // 21,600,000 ms, and a changed interval applies only after the current wait ends.
                kotlinx.coroutines.delay(intervalHours.toLong() * 3600_000L)
                refreshEpg()
            }
        }
    }

    fun fetchM3u(url: String) {
        viewModelScope.launch {
            webConfigServer.setM3uLoading(true)
            webConfigServer.setM3uError("")
            // The network fetch runs on IO. The state updates that follow run back on
            // viewModelScope.
            val result = withContext(Dispatchers.IO) { M3uParser.fetch(okHttpClient, url) }
            // Loading is cleared before branching, so it ends on both success and failure.
            webConfigServer.setM3uLoading(false)
            if (result.success) {
                webConfigServer.setM3uError("")
                channelRepository.setChannels(result.channels)
                _settingsUi.value = _settingsUi.value.copy(
                    m3uValidationMessage = configManager.tr("iptv_valid_ok") + " (${result.channels.size})",
                    m3uValidationOk = true,
                )
                // Auto-start happens once, and only with the player showing and at least one
                // channel. Later successful fetches replace the list without switching channel.
                if (_rootView.value == RootView.PLAYER && !initialStarted && result.channels.isNotEmpty()) {
                    initialStarted = true
                    startLastOrFirstChannel()
                }
            } else {
                webConfigServer.setM3uError(result.error)
                _settingsUi.value = _settingsUi.value.copy(
                    m3uValidationMessage = configManager.tr("iptv_valid_err") + ": ${result.error}",
                    m3uValidationOk = false,
                )
            }
        }
    }

    fun refreshEpg() {
        val epgUrl = configManager.settings.value.epgUrl
        val catchupDays = configManager.settings.value.catchupDays
        // An empty URL returns before any coroutine is launched.
        if (epgUrl.isEmpty()) return
        viewModelScope.launch(Dispatchers.IO) {
            epgManager.refreshNow(okHttpClient, epgUrl, catchupDays)
            // Only the module currently shown reloads its programme data after the refresh.
            if (_playerUi.value.activeModule == PlayerModule.CHANNEL_SELECTOR) {
                loadChannelOverlayProgrammes()
            } else if (_playerUi.value.activeModule == PlayerModule.TV_GUIDE) {
                loadGridData()
            }
        }
    }

}
