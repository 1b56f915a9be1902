package online.brivetor.stb.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import online.brivetor.stb.core.AppUpdateManager
import online.brivetor.stb.core.AppUpdatePhase
import online.brivetor.stb.core.AppUpdateState
import online.brivetor.stb.input.RemoteDiagnosticEvent
import online.brivetor.stb.input.StbAction
import online.brivetor.stb.player.PlayerPlaybackState

class StbViewModel(application: Application) : AndroidViewModel(application) {
    val playerEngine = PlayerEngine(application)
    private val appUpdateManager = AppUpdateManager(
        context = application,
        scope = viewModelScope
    )
    val appUpdateState: StateFlow<AppUpdateState> = appUpdateManager.appUpdateState
    private val playbackState: StateFlow<PlayerPlaybackState> = playerEngine.playbackState
    private var backHoldJob: Job? = null
    private var backHoldTriggered = false
    private var digitCommitJob: Job? = null

    private val _rootView = MutableStateFlow(RootView.HOME)

    private val _homeFocusTile = MutableStateFlow(0) // 0 play, 1 settings

    private val _playerUi = MutableStateFlow(PlayerUiState())

    private val _overlayUi = MutableStateFlow(ChannelOverlayUiState())

    private val _gridUi = MutableStateFlow(EpgGridUiState())

    private val _settingsUi = MutableStateFlow(SettingsUiState())

    private val _remoteDiagnostics = MutableSharedFlow<RemoteDiagnosticEvent>()

    fun emitDiagnostic(diag: RemoteDiagnosticEvent) {
        _remoteDiagnostics.tryEmit(diag)
        if (_rootView.value == RootView.SETTINGS && _settingsUi.value.remoteTestOpen) {
            // The newest entry goes first, and the list is capped at 6 (the new one plus 5
            // earlier). History is recorded only while the settings remote test is open.
            val newHistory = listOf("${diag.hexCode} (${diag.keyName})  →  ${diag.action}") +
                _settingsUi.value.remoteHistory.take(5)
            _settingsUi.value = _settingsUi.value.copy(
                remoteLastEvent = diag,
                remoteHistory = newHistory
            )
        }
    }

    fun onActionPressed(action: StbAction, isRepeat: Boolean): Boolean {
        // handleAppUpdateAction always returns true, so the open update modal swallows every key.
        if (appUpdateState.value.showModal) {
            return handleAppUpdateAction(action)
        }
        return when (_rootView.value) {
            RootView.HOME -> handleHomeAction(action)
            RootView.SETTINGS -> handleSettingsAction(action)
            RootView.PLAYER -> handlePlayerRootAction(action, isRepeat)
        }
    }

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
                // Index 0 is the primary action and index 1 dismisses. During a download, SELECT
                // can only dismiss.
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
        return true
    }

    fun triggerUpdateCheck() {
        val st = appUpdateState.value
        // In these phases an update is already known, so the modal is reopened without a new
        // check.
        if (st.phase == AppUpdatePhase.AVAILABLE || st.phase == AppUpdatePhase.READY_TO_INSTALL || st.phase == AppUpdatePhase.PERMISSION_REQUIRED) {
            appUpdateManager.openModalIfAvailable()
        } else {
            appUpdateManager.checkForUpdates(forceOpen = true)
        }
    }

    fun triggerUpdatePrimaryAction() {
        val st = appUpdateState.value
        when (st.phase) {
            AppUpdatePhase.READY_TO_INSTALL, AppUpdatePhase.PERMISSION_REQUIRED -> {
                appUpdateManager.launchApkInstaller()
            }
            // ERROR retries the whole download.
            AppUpdatePhase.AVAILABLE, AppUpdatePhase.ERROR -> {
                appUpdateManager.startDownloadAndInstall()
            }
            else -> {}
        }
    }

    fun dismissUpdateModal() {
        appUpdateManager.dismissModal()
    }

    fun onActionReleased(action: StbAction) {
        if (action == StbAction.BACK) {
            // Both values are read before cancelBackHold clears them. The short back runs only if
            // a hold timer was started in the player and never reached 3 s.
            val isTriggered = backHoldTriggered
            val hasOpenedModal = backHoldJob != null
            backHoldTriggered = false
            cancelBackHold()
            if (!isTriggered && hasOpenedModal && _rootView.value == RootView.PLAYER) {
                executeShortBackInPlayer()
            }
        }
    }

    fun onSystemBackFallback() {
        when (_rootView.value) {
            RootView.HOME -> {}
            RootView.SETTINGS -> {
                onActionPressed(StbAction.BACK, false)
            }
            RootView.PLAYER -> {
                // The system fallback has no press/release pair, so it runs the short back
                // directly.
                executeShortBackInPlayer()
            }
        }
    }

    private fun startPlayerBackHold(isRepeat: Boolean) {
        // Key repeats and a second press while the timer runs must not restart it. Otherwise the 3
        // s would never elapse while the key is held.
        if (isRepeat) return
        if (backHoldJob != null) return
        backHoldTriggered = false
        backHoldJob = viewModelScope.launch {
            // Фаза начала отображения индикатора удержания
            delay(450L)
            if (_rootView.value == RootView.PLAYER) {
                _playerUi.value = _playerUi.value.copy(backHoldActive = true)
            }
            // Дожидаемся 3 сек (3000 мс) суммарно
            delay(2550L)
            if (_rootView.value == RootView.PLAYER) {
                backHoldTriggered = true
                // Clearing the job here makes the later release see no hold, so the long press
                // only goes home and does not also run a short back.
                cancelBackHold()
                goHome()
            }
        }
    }

    private fun executeShortBackInPlayer() {
        val pUi = _playerUi.value
        // An open track modal is closed before any module navigation.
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
                // In the channel selector, the first back opens the category drawer and the second
                // returns to the player.
                if (_overlayUi.value.categoryDrawerOpen) {
                    switchModule(PlayerModule.TV_PLAYER)
                } else {
                    openCategoryDrawer()
                }
            }
            PlayerModule.TV_GUIDE -> {
                val g = _gridUi.value
                // -1 means no dropdown is open.
                if (g.openDropdown >= 0) {
                    _gridUi.value = g.copy(openDropdown = -1)
                } else {
                    switchModule(PlayerModule.TV_PLAYER)
                }
            }
        }
    }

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
        val pUi = _playerUi.value

        // BACK is routed before the track modal check. Its release path closes the modal through
        // executeShortBackInPlayer.
        if (action == StbAction.BACK) {
            startPlayerBackHold(isRepeat)
            return true
        }

        // MENU and GUIDE toggle the guide even while the track modal is visible.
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
            // The track modal lists audio tracks at 0 until aSize-1, one "sub off" slot at aSize,
            // then subtitles. The +1 keeps totalTracks at least 1, so the modulo never divides by
            // zero.
            val totalTracks = playerState.audioTracks.size + 1 + playerState.subtitleTracks.size
            when (action) {
                StbAction.UP -> {
                    // Adding totalTracks before the modulo keeps the index non-negative. With 2
                    // audio and 3 subtitle tracks, totalTracks is 6, and UP from 0 gives (0 - 1 +
                    // 6) % 6 = 5.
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

        return when (pUi.activeModule) {
            PlayerModule.CHANNEL_SELECTOR -> handleChannelOverlayAction(action)
            PlayerModule.TV_GUIDE -> handleEpgGridAction(action)
            PlayerModule.TV_PLAYER -> {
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
                    true
                } else if (action.name.startsWith("NUM_")) {
                    val d = action.name.removePrefix("NUM_")
                    // A 0 on an empty buffer recalls the previous channel instead of starting a
                    // number.
                    if (pUi.digitBuffer.isEmpty() && d == "0") {
                        recallPreviousChannel()
                    } else {
                        // The buffer holds at most 4 digits. "1234" followed by 5 stays "1234",
                        // but the commit timer still restarts.
                        val nextBuf = if (pUi.digitBuffer.length < 4) pUi.digitBuffer + d else pUi.digitBuffer
                        _playerUi.value = pUi.copy(digitBuffer = nextBuf)
                        // Each digit restarts the 1.5 s timer, so the number is committed 1.5 s
                        // after the last digit.
                        digitCommitJob?.cancel()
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
                    commitDigitBuffer()
                    true
                } else {
                    when (action) {
                        // UP and CH_DOWN step back one channel, while DOWN and CH_UP step forward.
                        StbAction.UP, StbAction.CH_DOWN -> {
                            zapRelative(-1)
                            true
                        }
                        StbAction.DOWN, StbAction.CH_UP -> {
                            zapRelative(1)
                            true
                        }
                        StbAction.INFO -> {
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
                        // LEFT and RIGHT are consumed here so they are reported as handled.
                        StbAction.LEFT, StbAction.RIGHT -> {
                            true
                        }
                        else -> false
                    }
                }
            }
        }
    }

    private fun activateTrackModalIndex(idx: Int) {
        val pb = playbackState.value
        val aSize = pb.audioTracks.size
        if (idx >= 0 && idx < aSize) {
            val item = pb.audioTracks[idx]
            selectTrackOption("audio", item)
        } else if (idx == aSize) {
            selectTrackOption("sub", null)
        } else {
            // With aSize 2, idx 4 gives sIdx 1. getOrNull turns an out-of-range index into null,
            // the same as selecting "sub off".
            val sIdx = idx - aSize - 1
            selectTrackOption("sub", pb.subtitleTracks.getOrNull(sIdx))
        }
    }
}
