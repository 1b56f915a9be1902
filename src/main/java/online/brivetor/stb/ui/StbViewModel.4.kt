package online.brivetor.stb.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import online.brivetor.stb.core.ChannelInfo
import online.brivetor.stb.core.ChannelRepository
import online.brivetor.stb.core.ConfigManager
import online.brivetor.stb.core.CurrentAndNextEpg
import online.brivetor.stb.player.PlayerPlaybackState

class StbViewModel(application: Application) : AndroidViewModel(application) {

    private val configManager: ConfigManager
    private val channelRepository: ChannelRepository

    val playbackState: StateFlow<PlayerPlaybackState>

    private val _playerUi: MutableStateFlow<PlayerUiState>

    private var toastJob: Job? = null
    private var zappingHideJob: Job? = null
    private var archiveHideJob: Job? = null
    private var digitCommitJob: Job? = null
    private var touchHudHideJob: Job? = null

    val filteredChannels: StateFlow<List<ChannelInfo>>

    /** Auto playback: when archive VOD reaches the end, jump to NOW or next archive programme. */
    private fun handleArchivePlaybackEnded() {
        val cur = _playerUi.value
        val ch = cur.currentChannel ?: return
        val prog = cur.archiveProgramme ?: return
        viewModelScope.launch {
            val now = Instant.now().epochSecond
            // The global EPG offset and the channel's shift are both in minutes. For example, 60
            // and -30 give 1800 seconds.
            val offsetSec = settings.value.epgTimeOffsetMinutes * 60L + ch.tvgShiftMinutes * 60L
            val nextProg = withContext(Dispatchers.IO) {
                loadNextProgramme(ch, prog, offsetSec)
            }
            // The next programme is played only when its archive is complete (it has already
            // ended); otherwise playback returns to live.
            if (nextProg != null && nextProg.startUtc > 0 && nextProg.endUtc <= now) {
                playArchive(ch, nextProg)
            } else {
                // No finished next programme in the archive — return to live NOW.
                playLive(ch)
            }
        }
    }

    fun zapRelative(delta: Int) {
        val list = filteredChannels.value
        if (list.isEmpty()) return
        val cur = _playerUi.value.currentChannel
        val curId = cur?.id ?: ""
        // If the current channel is missing from the filtered list, indexOfFirst gives -1, which
        // is clamped to 0, so zapping counts from the first entry.
        val idx = list.indexOfFirst { it.id == curId }.coerceAtLeast(0)
        // Adding list.size keeps the index non-negative when stepping back. For example, with
        // index 0, delta -1 and 10 channels, (0 - 1 + 10) % 10 = 9 wraps to the last channel.
        val next = ((idx + delta) + list.size) % list.size
        val ch = list[next]
        playLive(ch)
    }

    fun recallPreviousChannel() {
        val lc = configManager.lastChannel.value
        val cur = _playerUi.value.currentChannel
        val curId = cur?.id ?: ""
        var ch: ChannelInfo? = if (lc.prevChannelId.isNotEmpty()) channelRepository.getById(lc.prevChannelId) else null
        // Fall back to the channel number when there is no stored id or the id no longer resolves.
        if (ch == null) {
            ch = channelRepository.getByNumber(lc.prevChannelNumber)
        }
        // Stay put when the previous channel has no stream or is already playing.
        if (ch != null && ch.streamUrl.isNotEmpty() && ch.id != curId) {
            playLive(ch)
        }
    }

    private fun commitDigitBuffer() {
        digitCommitJob?.cancel()
        val buf = _playerUi.value.digitBuffer
        // The buffer is cleared before parsing, so non-numeric or non-positive input is dropped as
        // well.
        _playerUi.value = _playerUi.value.copy(digitBuffer = "")
        val num = buf.toIntOrNull() ?: return
        if (num <= 0) return
        val ch = channelRepository.getByNumber(num)
        if (ch != null && ch.streamUrl.isNotEmpty()) {
            playLive(ch)
        }
    }

    fun showToast(msg: String) {
        // Cancel the pending clear so an older timer cannot blank this new toast early.
        toastJob?.cancel()
        _playerUi.value = _playerUi.value.copy(toast = msg)
        toastJob = viewModelScope.launch {
            delay(2500)
            _playerUi.value = _playerUi.value.copy(toast = "")
        }
    }

    fun showZappingBanner(ch: ChannelInfo?) {
        if (ch == null) return
        zappingHideJob?.cancel()
        _playerUi.value = _playerUi.value.copy(zappingBannerVisible = true)
        // This load is not tied to zappingHideJob, so hiding the banner does not stop its EPG
        // update.
        viewModelScope.launch {
            val offsetSec = settings.value.epgTimeOffsetMinutes * 60L + ch.tvgShiftMinutes * 60L
            val epg: CurrentAndNextEpg? = withContext(Dispatchers.IO) {
                loadEpg(ch, offsetSec)
            }
            _playerUi.value = _playerUi.value.copy(epg = epg)
        }
        zappingHideJob = viewModelScope.launch {
            delay(5_000)
            _playerUi.value = _playerUi.value.copy(zappingBannerVisible = false)
        }
    }

    fun hideZappingBannerNow() {
        zappingHideJob?.cancel()
        _playerUi.value = _playerUi.value.copy(zappingBannerVisible = false)
    }

    fun showArchiveBar() {
        archiveHideJob?.cancel()
        _playerUi.value = _playerUi.value.copy(archiveBarVisible = true, archivePosition = 0)
        scheduleArchiveAutoHide()
    }

    fun hideArchiveBarNow() {
        archiveHideJob?.cancel()
        _playerUi.value = _playerUi.value.copy(archiveBarVisible = false)
    }

    private fun scheduleArchiveAutoHide() {
        archiveHideJob?.cancel()
        archiveHideJob = viewModelScope.launch {
            delay(5_000)
            // While paused the bar stays up, and it is not rescheduled here.
            if (!playerEngine.state.value.paused) {
                _playerUi.value = _playerUi.value.copy(archiveBarVisible = false)
            }
        }
    }

    fun toggleTouchHud() {
        val visible = !_playerUi.value.touchHudVisible
        if (visible) showTouchHud() else hideTouchHudNow()
    }

    fun showTouchHud() {
        touchHudHideJob?.cancel()
        if (playbackState.value.isArchiveMode) {
            showArchiveBar()
        } else {
            showZappingBanner(_playerUi.value.currentChannel)
        }
        _playerUi.value = _playerUi.value.copy(touchHudVisible = true)
        touchHudHideJob = viewModelScope.launch {
            delay(5_000)
            _playerUi.value = _playerUi.value.copy(touchHudVisible = false)
        }
    }

}
