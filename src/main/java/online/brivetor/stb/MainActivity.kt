/*
 * Hosts the set-top-box app as one full-screen Compose activity that sends remote keys, the Back
 * button and lifecycle events to StbViewModel and draws whichever root view it exposes. setContent
 * collects the view model's state flows and passes them to HomeScreen, PlayerScreen or
 * SettingsScreen, with AppUpdateOverlay on top; user callbacks call straight back into view model
 * methods. Two effects keyed on that state set the preferred display refresh mode and the
 * keep-screen-on flag. Key events are split between the view model and the framework, and
 * declinedKeyCodes sends a key-up to the framework when the view model declined its down.
 */
package online.brivetor.stb

import android.os.Build
import android.os.Bundle
import android.view.Display
import android.view.KeyEvent
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import online.brivetor.stb.input.RemoteKeyMapper
import online.brivetor.stb.input.StbAction
import online.brivetor.stb.ui.AppUpdateOverlay
import online.brivetor.stb.ui.HomeScreen
import online.brivetor.stb.ui.PlayerScreen
import online.brivetor.stb.ui.RootView
import online.brivetor.stb.ui.SettingsScreen
import online.brivetor.stb.ui.StbColors
import online.brivetor.stb.ui.StbTheme
import online.brivetor.stb.ui.StbViewModel
import online.brivetor.stb.ui.UiScaleHelper

class MainActivity : ComponentActivity() {
    /**
     * viewModels() scopes the view model to this activity, so it outlives configuration changes;
     * every flow and callback below reads this one instance.
     */
    private val viewModel: StbViewModel by viewModels()

    // Key codes whose down the view model declined and the framework got, so it gets their up too.
    private val declinedKeyCodes = HashSet<Int>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Together with hideSystemBars this gives an edge-to-edge full screen; the bars are hidden
        // again in onStart and onResume each time the activity comes back.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        hideSystemBars()
        // Back is checked in a fixed order: an open update modal first, then the home screen, then
        // the settings virtual keyboard, and finally the view model's fallback.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // The modal check comes first, so Back on the home screen with the update modal
                // open closes the modal instead of leaving the app.
                if (viewModel.appUpdateState.value.showModal) {
                    viewModel.dismissUpdateModal()
                    return
                }
                if (viewModel.rootView.value == RootView.HOME) {
                    // 首页：让系统接管以退出应用（解除本回调后再触发默认 Back）。
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                    // Re-enabled at once, so later Back presses reach this callback again whenever
                    // the activity is still shown.
                    isEnabled = true
                    return
                }
                if (viewModel.rootView.value == RootView.SETTINGS && viewModel.settingsUi.value.vkTarget.isNotEmpty()) {
                    viewModel.closeVirtualKeyboard(null)
                    return
                }
                // Every other case, such as the player or settings without the keyboard open, is
                // left to the view model.
                viewModel.onSystemBackFallback()
            }
        })

        // Each flow is collected as state, so a change in any of them recomposes this content with
        // the new values.
        setContent {
            val rootView by viewModel.rootView.collectAsState()
            val homeFocus by viewModel.homeFocusTile.collectAsState()
            val settings by viewModel.settings.collectAsState()
            val t by viewModel.translations.collectAsState()
            val netStatus by viewModel.networkStatus.collectAsState()
            val nowSec by viewModel.nowSec.collectAsState()
            val totalChannels by viewModel.totalChannelCount.collectAsState()
            val filtered by viewModel.filteredChannels.collectAsState()
            val categories by viewModel.categories.collectAsState()
            val currentCategory by viewModel.currentCategory.collectAsState()
            // The player instance is itself a flow, so PlayerScreen gets a new ExoPlayer whenever
            // the engine replaces it.
            val exoPlayer by viewModel.exoEngine.playerInstance.collectAsState()
            val playbackState by viewModel.playbackState.collectAsState()
            val detectedFps by viewModel.detectedVideoFps.collectAsState()
            val playerUi by viewModel.playerUi.collectAsState()
            val overlayUi by viewModel.overlayUi.collectAsState()
            val gridUi by viewModel.gridUi.collectAsState()
            val settingsUi by viewModel.settingsUi.collectAsState()
            val epgProgress by viewModel.epgProgress.collectAsState()
            val appUpdateState by viewModel.appUpdateState.collectAsState()
            // The effect reruns whenever the root view, the detected frame rate or the adaption
            // mode changes; leaving the player or using any mode other than "full" passes 0, which
            // clears the preferred mode.
            LaunchedEffect(rootView, detectedFps, settings.fpsAdaptionMode) {
                val targetFps = if (rootView == RootView.PLAYER && settings.fpsAdaptionMode == "full") {
                    detectedFps
                } else {
                    0f
                }
                applyDisplayRefreshRate(targetFps)
            }
            // The screen stays on only while the player is shown and not paused; pausing or
            // leaving the player clears the flag.
            LaunchedEffect(rootView, playbackState.paused) {
                updateKeepScreenOn(rootView == RootView.PLAYER && !playbackState.paused)
            }

            // UI 整体缩放 = 屏幕尺寸缩放 × 用户级别。
            val cfg = LocalConfiguration.current
            val baseDensity = LocalDensity.current
            val effectiveScale = UiScaleHelper.effectiveScale(
                cfg.screenWidthDp, cfg.screenHeightDp, settings.uiScaleLevel
            )
            // Only the density is multiplied, so dp sizes scale with effectiveScale. For example,
            // a base density of 2.0 with a scale of 1.5 gives 3.0, and a 10.dp element takes 30 px
            // instead of 20.
            val scaledDensity = androidx.compose.ui.unit.Density(
                baseDensity.density * effectiveScale, baseDensity.fontScale
            )

            StbTheme {
                // The scaled density is provided inside the theme, so every screen and the update
                // overlay below lay out with it.
                CompositionLocalProvider(LocalDensity provides scaledDensity) {
                Surface(modifier = Modifier.fillMaxSize(), color = StbColors.bgRoot) {
                    when (rootView) {
                        // The player tile is enabled only when the config holds a valid M3U and at
                        // least one channel is loaded.
                        RootView.HOME -> HomeScreen(
                            focusedTile = homeFocus,
                            playerEnabled = viewModel.configManager.hasValidM3u() && totalChannels > 0,
                            networkStatus = netStatus,
                            nowSec = nowSec,
                            tr = t,
                            onOpenPlayer = { viewModel.goPlayer() },
                            onOpenSettings = { viewModel.goSettings() }
                        )

                        // mpvEngine is passed as a lambda, so the screen reads it from the view
                        // model when it calls it. onPickDay keeps the local-time hour of the
                        // current grid window start while jumping days; onPickHour keeps the
                        // current dayOffset.
                        RootView.PLAYER -> PlayerScreen(
                            playerEngineType = settings.playerEngineType,
                            exoPlayer = exoPlayer,
                            mpvEngine = { viewModel.mpvEngine },
                            playbackState = playbackState,
                            playerUi = playerUi,
                            overlayUi = overlayUi,
                            gridUi = gridUi,
                            channels = filtered,
                            categories = categories,
                            currentCategory = currentCategory,
                            favorites = settings.favorites,
                            aspectMode = settings.aspectMode,
                            catchupEnabled = settings.catchupEnabled,
                            nowSec = nowSec,
                            t = t,
                            onTouch = { viewModel.toggleTouchHud() },
                            onSwipeZap = { viewModel.zapRelative(it) },
                            onSeekRel = { viewModel.playerEngine.seekRelative(it) },
                            onSeekAbs = { viewModel.playerEngine.seekAbsolute(it) },
                            onTogglePause = { viewModel.playerEngine.togglePause() },
                            onRetry = { playerUi.currentChannel?.let { viewModel.playLive(it) } },
                            onTrackSelect = { kind, item -> viewModel.selectTrackOption(kind, item) },
                            onTrackClose = { viewModel.closeTrackModal() },
                            onOpenTracks = { viewModel.openTrackModal() },
                            onAspect = { viewModel.cycleAspectMode() },
                            onToggleEngine = { viewModel.cyclePlayerEngine() },
                            onFavorite = { viewModel.toggleCurrentChannelFavorite() },
                            onModuleSwitch = { module -> viewModel.switchModule(module) },
                            onSettings = { viewModel.goSettings() },
                            onCategorySelect = { viewModel.selectCategory(it) },
                            onOpenCategoryDrawer = { viewModel.openCategoryDrawer() },
                            onOverlaySelectChannel = { viewModel.selectChannelInOverlay(it) },
                            onOverlayPlayChannel = { viewModel.playLive(it) },
                            onOverlaySelectProgramme = { viewModel.selectProgrammeInOverlay(it) },
                            onOverlayActivateProgramme = { idx, restartLive -> viewModel.activateProgrammeInOverlay(idx, restartLive) },
                            onToggleGridDropdown = { viewModel.toggleGridDropdown(it) },
                            onPickDay = { offset ->
                                val startSec = gridUi.windowStartUtc
                                val startZdt = java.time.Instant.ofEpochSecond(startSec).atZone(java.time.ZoneId.systemDefault())
                                viewModel.jumpGridToDayAndHour(offset, startZdt.hour)
                            },
                            onPickHour = { hour -> viewModel.jumpGridToDayAndHour(gridUi.dayOffset, hour) },
                            onGridCategory = { viewModel.selectCategoryInGrid(it) },
                            onShiftWindow = { viewModel.shiftGridWindow(it) },
                            onGridPage = { viewModel.pageGridChannels(it) },
                            onGridCell = { rowIdx, progIdx, activate -> viewModel.selectGridCell(rowIdx, progIdx, activate) },
                            onGridPlay = { viewModel.activateGridSelection(true) }
                        )

                        RootView.SETTINGS -> SettingsScreen(
                            uiState = settingsUi,
                            settings = settings,
                            epgProgress = epgProgress,
                            appUpdateState = appUpdateState,
                            totalChannels = totalChannels,
                            networkStatus = netStatus,
                            tr = t,
                            onSelectSection = { viewModel.selectSettingsSection(it) },
                            onActivateItem = { section, item -> viewModel.activateSettingsItem(section, item) },
                            onSelectUiScaleLevel = { viewModel.setUiScaleLevel(it) },
                            onCloseRemoteTest = { viewModel.closeRemoteTest() },
                            onCloseVirtualKeyboard = { viewModel.closeVirtualKeyboard(it) }
                        )
                    }

                    // It is drawn after the screen in the same Surface, so it is composed over
                    // whichever root view is active.
                    AppUpdateOverlay(
                        appUpdateState,
                        t,
                        onPrimaryAction = { viewModel.triggerUpdatePrimaryAction() },
                        onSecondaryAction = { viewModel.dismissUpdateModal() }
                    )
                }
                }
            }
        }
    }

    /**
     * Needs API 23 for display modes. From API 30 it uses the activity's own display and falls
     * back to the default display; if neither exists, it returns without changes.
     */
    private fun applyDisplayRefreshRate(targetFps: Float) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return
        val display = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            display ?: @Suppress("DEPRECATION") windowManager.defaultDisplay
        } else {
            @Suppress("DEPRECATION")
            windowManager.defaultDisplay
        } ?: return
        val attrs = window.attributes
        // A target of 1 or less means no preference: mode id 0 hands the choice back to the
        // system, and the attributes are written only when they change.
        if (targetFps <= 1f) {
            if (attrs.preferredDisplayModeId != 0) {
                attrs.preferredDisplayModeId = 0
                window.attributes = attrs
            }
            return
        }
        val currentMode = display.mode
        // Only modes with the current physical resolution are candidates, so a refresh change
        // never changes resolution.
        val compatibleModes = display.supportedModes.filter {
            it.physicalWidth == currentMode.physicalWidth &&
                it.physicalHeight == currentMode.physicalHeight
        }
        if (compatibleModes.isEmpty()) return
        val best = compatibleModes.minByOrNull { mode ->
            kotlin.math.abs(mode.refreshRate - targetFps)
        }
        // 优先取接近目标帧率的模式，否则取刷新率为目标整数倍中最低的一个。
        val selected = best?.takeIf { kotlin.math.abs(it.refreshRate - targetFps) < 0.25f }
            ?: compatibleModes
                .filter { mode ->
                    val ratio = mode.refreshRate / targetFps
                    // Ratios under 0.99 drop modes slower than the target, and the 0.04 tolerance
                    // allows NTSC-style rates. For a 25 fps target with modes 24, 50 and 60 Hz,
                    // the nearest mode is 24, which misses the 0.25 window; the ratios are 0.96,
                    // 2.0 and 2.4, so 50 Hz is picked.
                    ratio >= 0.99f && kotlin.math.abs(ratio - kotlin.math.round(ratio)) < 0.04f
                }
                .minByOrNull { it.refreshRate }
        // If nothing matches, the current preference is left in place.
        if (selected != null && attrs.preferredDisplayModeId != selected.modeId) {
            attrs.preferredDisplayModeId = selected.modeId
            window.attributes = attrs
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Volume and power keys go straight to the framework, with no diagnostic and no view model
        // handling.
        if (RemoteKeyMapper.isSystemVolumeOrPowerKey(event.keyCode)) {
            return super.dispatchKeyEvent(event)
        }
        // While the settings virtual keyboard is open, every key bypasses the view model and the
        // declined-key tracking, so the composed keyboard gets it directly.
        if (viewModel.rootView.value == RootView.SETTINGS && viewModel.settingsUi.value.vkTarget.isNotEmpty()) {
            return super.dispatchKeyEvent(event)
        }
        // Unmapped keys give null and reach the framework at the end of this method.
        val action = RemoteKeyMapper.mapKeyCode(event.keyCode)
        when (event.action) {
            KeyEvent.ACTION_DOWN -> {
                // A diagnostic is sent once per press, on the first down only, and for unmapped
                // keys too.
                if (event.repeatCount == 0) {
                    viewModel.emitDiagnostic(RemoteKeyMapper.toDiagnostic(event))
                }
                if (action != null) {
                    // Back on the home screen with no modal open goes to the framework, which runs
                    // the Back callback and exits; the matching key-up is passed on the same way
                    // below.
                    if (action == StbAction.BACK && viewModel.rootView.value == RootView.HOME &&
                        !viewModel.appUpdateState.value.showModal
                    ) {
                        return super.dispatchKeyEvent(event)
                    }
                    // A repeat count above zero marks a held key; true from the view model means
                    // the press was consumed.
                    if (viewModel.onActionPressed(action, event.repeatCount > 0)) {
                        return true
                    }
                    declinedKeyCodes.add(event.keyCode)
                }
            }
            KeyEvent.ACTION_UP -> {
                if (action != null) {
                    // Every mapped key-up is reported as a release, even when its down was
                    // declined or passed to the framework.
                    viewModel.onActionReleased(action)
                    if (action == StbAction.BACK && viewModel.rootView.value == RootView.HOME &&
                        !viewModel.appUpdateState.value.showModal
                    ) {
                        return super.dispatchKeyEvent(event)
                    }
                    // Other mapped key-ups go to the framework only after a declined down, so it
                    // never sees an up without its down.
                    if (declinedKeyCodes.remove(event.keyCode)) return super.dispatchKeyEvent(event)
                    // Mapped key-ups whose down the view model consumed stop here.
                    return true
                }
            }
        }
        // Unmapped keys and any action other than down or up reach the framework.
        return super.dispatchKeyEvent(event)
    }

    override fun onStart() {
        super.onStart()
        hideSystemBars()
    }

    override fun onResume() {
        super.onResume()
        hideSystemBars()
        // The view model is told about the foreground on every resume.
        viewModel.onAppForegrounded()
        // onPause cleared the flag, and the Compose effect reruns only when its keys change, so
        // the same condition is applied again here.
        updateKeepScreenOn(viewModel.rootView.value == RootView.PLAYER && !viewModel.playbackState.value.paused)
    }

    override fun onPause() {
        super.onPause()
        updateKeepScreenOn(false)
        viewModel.onAppBackgrounded()
    }

    override fun onStop() {
        super.onStop()
        updateKeepScreenOn(false)
        // The last channel and the settings are saved on every stop.
        viewModel.configManager.flushLastChannel()
        viewModel.configManager.saveSettings()
        // onPause has already reported the background, so the view model hears it twice when the
        // activity stops.
        viewModel.onAppBackgrounded()
    }

    private fun updateKeepScreenOn(enabled: Boolean) {
        if (enabled) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    private fun hideSystemBars() {
        WindowInsetsControllerCompat(window, window.decorView).apply {
            // A swipe shows the bars only for a short time, after which they hide again by
            // themselves.
            systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            hide(WindowInsetsCompat.Type.systemBars())
        }
    }
}
