/*
 * Wraps one native mpv instance as a StbPlayerEngine for live, timeshift and archive playback, and
 * publishes position, buffering, codec, resolution, fps and track lists through a StateFlow.
 * Public methods update the engine's fields and state on the caller's thread and then post the
 * native work to a single dedicated thread through mpvDispatcher. The instance is created on
 * demand by the first play or surface attach, but a file is loaded only once a surface is
 * attached; a play call before that parks its URL in pendingPlayUrl for attachSurface to load. A
 * one-second watchdog coroutine reloads stalled live streams and, on the second reload in a row,
 * destroys and recreates the instance with the decoding mode flipped. playGeneration is bumped by
 * every play, stop, host pause and reload so that a delayed end-of-file reaction can tell it is
 * stale.
 */
package online.brivetor.stb.player

import android.content.Context
import android.os.Build
import android.util.Log
import android.view.Surface
import `is`.xyz.mpv.MPV
import `is`.xyz.mpv.MPVNode
import java.util.Locale
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * The initial* arguments seed the current* fields that instance creation reads;
 * onArchivePlaybackEnded fires only for an archive file that ended with mpv left idle, and
 * onVideoFpsDetected gets each container fps above 1 and 0 on stop.
 */
class MpvPlayerEngine(
    context: Context,
    private val scope: CoroutineScope,
    initialBufferProfile: String = "normal",
    initialAspectMode: String = "original",
    initialHdmiPassthrough: Boolean = false,
    initialLiveStreamPrebuffer: Boolean = true,
    private val onArchivePlaybackEnded: () -> Unit,
    private val onVideoFpsDetected: (Float) -> Unit = {},
) : StbPlayerEngine {

    // Only the application context is kept; create() and the cache directory path are all that
    // need it.
    private val appContext = context.applicationContext
    // One thread runs every native call in the order it was posted; as a daemon thread it does not
    // keep the process alive.
    private val executor = Executors.newSingleThreadExecutor { r ->
        Thread(r, "mpv-jni-thread").apply { isDaemon = true }
    }
    // Blocks launched on this dispatcher share the one mpv thread, so a block that does not
    // suspend runs whole before the next one starts.
    private val mpvDispatcher = executor.asCoroutineDispatcher()

    // Null until ensureInitializedOnMpvThread succeeds and again after destroyOnMpvThread;
    // initialized follows the same life, and surfaceAttached gates every loadfile.
    private var mpv: MPV? = null
    private var initialized = false
    private var surfaceAttached = false

    private val _state = MutableStateFlow(PlayerPlaybackState())
    override val state: StateFlow<PlayerPlaybackState> = _state.asStateFlow()

    // Follows both user calls and mpv's own "pause" property; while true, the watchdog idles and
    // end-of-file does not reload a live stream.
    private var userPaused = false
    // Set true by a play call or a file start and false on playback restart, and follows
    // paused-for-cache; it picks the watchdog threshold and is copied into each time-pos update.
    private var buffering = false
    private var currentBufferProfile = initialBufferProfile
    private var currentAspectMode = initialAspectMode
    private var currentHdmiPassthrough = initialHdmiPassthrough
    private var currentLiveStreamPrebuffer = initialLiveStreamPrebuffer

    // The watchdog job lives until release cancels it; the two counters hold consecutive
    // one-second ticks without and with playback progress.
    private var watchdogJob: Job? = null
    private var stallSeconds = 0
    private var healthySeconds = 0
    // Counted on the watchdog's thread and read and reset on the MPV thread.
    @Volatile
    private var consecutiveReconnects = 0
    // Starting at -1 makes the first positive position seen count as progress.
    private var lastWatchedPos: Double = -1.0

    // Generation counter to cancel stale delayed reconnects
    @Volatile
    private var playGeneration = 0L

    // Set while the host is paused; blocks starting new playback
    @Volatile
    private var lifecyclePaused = false

    // Last surface info, reused when the MPV instance is recreated
    private var lastSurface: android.view.Surface? = null
    // A size of 0 means unknown, and recreation then skips setting android-surface-size.
    private var lastSurfaceW = 0
    private var lastSurfaceH = 0

    // Written from mpv's logging callback and read by reloadCurrentStream on another thread.
    @Volatile
    private var lastErrorHint: String = ""

    // Empty lines are dropped and anything above warning level is ignored, so only errors and
    // warnings reach logcat.
    private val logObserver = object : MPV.LogObserver {
        override fun logMessage(prefix: String, level: Int, text: String) {
            val trimmed = text.trim()
            if (trimmed.isEmpty()) return
            when {
                // 20 = error level
                level <= 20 -> {
                    Log.e(TAG, "[$prefix] $trimmed")
                    // Keep a short hint for UI — truncate to avoid flooding
                    lastErrorHint = "$prefix: ${trimmed.take(64)}"
                    _state.value = _state.value.copy(lastErrorHint = lastErrorHint)
                }
                // 30 = warning level
                level <= 30 -> Log.w(TAG, "[$prefix] $trimmed")
            }
        }
    }

    // Maps mpv property changes and events to state updates; registered only after init and
    // removed first on destroy.
    private val observer = object : MPV.EventObserver {
        override fun eventProperty(property: String) {
            // A change with no value still means the track list may differ, so it is rebuilt.
            if (property == "track-list/count") {
                refreshTracksAsync()
            }
        }

        override fun eventProperty(property: String, value: Long) {
            when (property) {
                "video-params/h" -> {
                    val h = value
                    // Height maps to a coarse label, e.g. 2160 gives "4K", 1088 gives "1080p", 720
                    // gives "720p", 480 gives "480p", and 0 gives an empty label.
                    val label = when {
                        h >= 2000 -> "4K"
                        h >= 1000 -> "1080p"
                        h >= 700 -> "720p"
                        h > 0 -> "${h}p"
                        else -> ""
                    }
                    // Writes only when the label actually changes.
                    if (_state.value.videoResolutionLabel != label) {
                        _state.update { it.copy(videoResolutionLabel = label) }
                    }
                }
                "aid", "sid", "track-list/count" -> refreshTracksAsync()
            }
        }

        override fun eventProperty(property: String, value: Boolean) {
            when (property) {
                "core-idle" -> coreIdle = value
                "paused-for-cache" -> {
                    // The field copy lets time-pos updates and the watchdog read buffering without
                    // going through state.
                    buffering = value
                    _state.update { it.copy(buffering = value) }
                }
                "pause" -> {
                    userPaused = value
                    _state.update { it.copy(paused = value) }
                }
            }
        }

        override fun eventProperty(property: String, value: String) {
            if (property == "video-codec") {
                val label = when {
                    // H.265 is tested before "264" so an HEVC name is never taken as H.264; e.g.
                    // "h264" gives "H.264", and an unmatched "theora" is shown as "THEORA".
                    value.contains("hevc", ignoreCase = true) || value.contains("265", ignoreCase = true) -> "HEVC"
                    value.contains("264", ignoreCase = true) -> "H.264"
                    value.contains("mpeg2", ignoreCase = true) -> "MPEG2"
                    value.contains("av1", ignoreCase = true) -> "AV1"
                    value.contains("vp9", ignoreCase = true) -> "VP9"
                    else -> value.uppercase()
                }
                _state.update { it.copy(videoCodec = label) }
            }
        }

        override fun eventProperty(property: String, value: MPVNode) {
            // Not used
        }

        override fun event(eventId: Int, data: MPVNode) {
            when (eventId) {
                // MPV_EVENT_END_FILE
                7 -> {
                    // The generation is captured now and compared after the 450 ms delay, so any
                    // play, stop, pause or reload in between cancels this reaction.
                    val genAtEvent = playGeneration
                    val current = _state.value
                    // An empty URL means playback was stopped on purpose, so there is nothing to
                    // resume.
                    if (current.currentUrl.isEmpty()) return
                    scope.launch(mpvDispatcher) {
                        delay(450)
                        // A host pause stops MPV but keeps the URL, so its end of file is not acted on.
                        if (playGeneration != genAtEvent || !initialized || lifecyclePaused) return@launch
                        val cur = _state.value
                        if (cur.currentUrl.isEmpty()) return@launch
                        // Check if MPV is still idle (not loading a new file)
                        val idle = mpv?.getPropertyBoolean("idle-active") ?: false
                        if (!idle) return@launch
                        if (cur.isArchiveMode) {
                            onArchivePlaybackEnded()
                        } else if (!userPaused) {
                            // A live stream that ended is reloaded, which counts toward the
                            // hard-reset threshold like a watchdog reload.
                            reloadCurrentStream()
                        }
                    }
                }
                // MPV_EVENT_START_FILE
                6 -> {
                    // Buffering stays set from file start until PLAYBACK_RESTART clears it.
                    buffering = true
                    _state.update { it.copy(buffering = true) }
                }
                // MPV_EVENT_PLAYBACK_RESTART
                21 -> {
                    buffering = false
                    lastErrorHint = ""
                    // The first frame after a load also ends any reconnect shown to the user.
                    _state.update { it.copy(buffering = false, reconnecting = false, lastErrorHint = "") }
                }
            }
        }

        override fun eventProperty(property: String, value: Double) {
            when (property) {
                // Each update applies to the state as it then is, so a new play call on another
                // thread is not overwritten.
                "time-pos" -> _state.update { current ->
                    val dur = if (current.isArchiveMode && current.archiveEndUtc > current.archiveStartUtc) {
                        maxOf(current.durationSec, (current.archiveEndUtc - current.archiveStartUtc).toDouble())
                    } else {
                        current.durationSec
                    }
                    // The wall-clock time being watched, e.g. archiveStartUtc 1000 and time-pos
                    // 125.7 give 1125 since toLong truncates; live playback reports 0.
                    val broadcastUtc = if (current.isArchiveMode && current.archiveStartUtc > 0) {
                        current.archiveStartUtc + value.toLong()
                    } else {
                        0L
                    }
                    current.copy(
                        positionSec = value.coerceAtLeast(0.0),
                        durationSec = dur,
                        broadcastUtc = broadcastUtc,
                        buffering = buffering,
                    )
                }
                "duration" -> _state.update { current ->
                    val epgDur = if (current.isArchiveMode && current.archiveEndUtc > current.archiveStartUtc) {
                        (current.archiveEndUtc - current.archiveStartUtc).toDouble()
                    } else {
                        0.0
                    }
                    // E.g. an archive window of 3600 s and an mpv duration of 3700 give 3700; live
                    // playback keeps mpv's value since the window counts as 0.
                    current.copy(durationSec = maxOf(epgDur, value))
                }
                "demuxer-cache-duration" -> {
                    // The config is resolved from the current profile each time, so a reconfigure
                    // shows up in the next update.
                    val cfg = resolveBufferConfig(currentBufferProfile, currentLiveStreamPrebuffer)
                    // Cached seconds are truncated, e.g. 4.9 shows as 4; the cache-pause wait is
                    // shown only while buffering.
                    _state.update { current -> current.copy(
                        bufferedSec = value.coerceAtLeast(0.0).toInt(),
                        bufferWaitSec = if (buffering) cfg.mpvCachePauseWaitSecs else 0,
                    ) }
                }
                "container-fps" -> {
                    val fps = value.toFloat()
                    // Values of 1 or below are treated as unknown and are neither stored nor
                    // reported.
                    if (fps > 1f) {
                        _state.update { it.copy(videoFps = fps) }
                        onVideoFpsDetected(fps)
                    }
                }
            }
        }
    }

    // Written from mpv's callback thread and read by the watchdog on the scope's thread.
    private var coreIdle = false

    init {
        // The watchdog starts at construction, before any instance exists, and just idles while no
        // URL is set.
        startWatchdogLoop()
    }

    // ── Playback control ──

    override fun playLive(url: String, isTimeshift: Boolean) {
        // An empty URL is ignored, and so is any play call while the host is paused.
        if (url.isEmpty()) return
        if (lifecyclePaused) return
        // Bumping the generation voids any end-of-file reaction still waiting out its delay.
        playGeneration++
        userPaused = false
        buffering = true
        stallSeconds = 0
        healthySeconds = 0
        consecutiveReconnects = 0
        // Only takes effect the next time the instance is created; the current instance keeps its
        // decoding mode.
        forceSoftwareHwdec = false
        lastErrorHint = ""
        lastWatchedPos = -1.0
        // The whole state is replaced, so tracks, codec, resolution and position from the previous
        // stream are cleared.
        _state.value = PlayerPlaybackState(
            isArchiveMode = false,
            isTimeshiftMode = isTimeshift,
            currentUrl = url,
            buffering = true,
        )
        // If no surface is attached yet, the URL is parked and attachSurface loads it later.
        scope.launch(mpvDispatcher) {
            ensureInitializedOnMpvThread()
            val m = mpv ?: return@launch
            if (!surfaceAttached) {
                pendingPlayUrl = url
                return@launch
            }
            // Unpausing first lets the new stream start playing even if the previous one was
            // paused.
            m.setPropertyBoolean("pause", false)
            m.command("loadfile", url, "replace")
        }
    }

    override fun playArchive(url: String, startUtc: Long, endUtc: Long, initialOffsetSec: Long, offsetUrlResolver: ((Long) -> String?)?) {
        if (url.isEmpty()) return
        if (lifecyclePaused) return
        playGeneration++
        userPaused = false
        buffering = true
        stallSeconds = 0
        healthySeconds = 0
        consecutiveReconnects = 0
        lastWatchedPos = -1.0
        // The duration is never under 60 s, e.g. equal start and end give 60 and a 0 to 1800
        // window gives 1800.
        val duration = maxOf(60.0, (endUtc - startUtc).toDouble())
        _state.value = PlayerPlaybackState(
            isArchiveMode = true,
            isTimeshiftMode = false,
            archiveStartUtc = startUtc,
            archiveEndUtc = endUtc,
            currentUrl = url,
            buffering = true,
            positionSec = initialOffsetSec.coerceAtLeast(0L).toDouble(),
            durationSec = duration,
            broadcastUtc = startUtc + initialOffsetSec.coerceAtLeast(0L),
        )
        scope.launch(mpvDispatcher) {
            ensureInitializedOnMpvThread()
            val m = mpv ?: return@launch
            if (!surfaceAttached) {
                pendingPlayUrl = url
                return@launch
            }
            m.setPropertyBoolean("pause", false)
            m.command("loadfile", url, "replace")
        }
    }

    // Touched by stop() and onLifecyclePause() on the caller's thread and otherwise on the mpv
    // thread; attachSurface takes it before falling back to the state's URL.
    private var pendingPlayUrl: String? = null

    override fun stop() {
        playGeneration++
        pendingPlayUrl = null
        userPaused = false
        buffering = false
        stallSeconds = 0
        healthySeconds = 0
        consecutiveReconnects = 0
        // Reset to defaults empties currentUrl, which stops the watchdog and any end-of-file
        // reaction from acting; fps 0 tells the listener there is no video.
        _state.value = PlayerPlaybackState()
        onVideoFpsDetected(0f)
        scope.launch(mpvDispatcher) {
            if (initialized) {
                // The instance and surface are kept and only the file is unloaded, so the next
                // play needs no re-creation.
                mpv?.command("stop")
            }
        }
    }

    override fun togglePause() {
        // Works from userPaused, which mpv's own "pause" changes also keep current.
        setPaused(!userPaused)
    }

    override fun setPaused(pause: Boolean) {
        userPaused = pause
        // Resetting the stall count keeps the ticks around a pause from adding up to a reload.
        stallSeconds = 0
        _state.value = _state.value.copy(paused = pause)
        scope.launch(mpvDispatcher) {
            if (initialized) {
                mpv?.setPropertyBoolean("pause", pause)
            }
        }
    }

    override fun seekRelative(deltaSec: Double) {
        stallSeconds = 0
        scope.launch(mpvDispatcher) {
            if (initialized) {
                // Locale.US keeps a dot as the decimal separator on any device locale, e.g. -10
                // becomes "-10.0".
                mpv?.command("seek", "%.1f".format(Locale.US, deltaSec), "relative")
            }
        }
    }

    override fun seekAbsolute(targetSec: Double) {
        stallSeconds = 0
        // Negative targets are clamped to the start, e.g. -5 seeks to 0.0.
        val clamped = targetSec.coerceAtLeast(0.0)
        scope.launch(mpvDispatcher) {
            if (initialized) {
                mpv?.command("seek", "%.1f".format(Locale.US, clamped), "absolute")
            }
        }
    }

    override fun setAspectMode(mode: String) {
        currentAspectMode = mode
        scope.launch(mpvDispatcher) {
            if (!initialized) return@launch
            val m = mpv ?: return@launch
            applyAspectOptions(m, mode)
        }
    }

    // "4:3" forces that ratio, "zoom" keeps the video's ratio but with panscan 1.0 crops to fill
    // the surface, and any other mode such as "original" clears both.
    private fun applyAspectOptions(m: MPV, mode: String) {
        when (mode) {
            "4:3" -> {
                m.setPropertyString("video-aspect-override", "4:3")
                m.setPropertyString("panscan", "0.0")
            }
            "zoom" -> {
                m.setPropertyString("video-aspect-override", "-1")
                m.setPropertyString("panscan", "1.0")
            }
            else -> {
                m.setPropertyString("video-aspect-override", "-1")
                m.setPropertyString("panscan", "0.0")
            }
        }
    }

    override fun selectAudioTrack(item: MediaTrackItem) {
        scope.launch(mpvDispatcher) {
            if (initialized) {
                // trackIndex holds the mpv track id, as refreshTracksAsync fills it.
                mpv?.setPropertyInt("aid", item.trackIndex)
            }
        }
    }

    override fun selectSubtitleTrack(item: MediaTrackItem?) {
        scope.launch(mpvDispatcher) {
            if (!initialized) return@launch
            val m = mpv ?: return@launch
            if (item == null) {
                // A null item turns subtitles off.
                m.setPropertyString("sid", "no")
            } else {
                m.setPropertyInt("sid", item.trackIndex)
            }
        }
    }

    override fun reconfigure(bufferProfile: String, fpsMode: String, hdmiPassthrough: Boolean, liveStreamPrebuffer: Boolean) {
        // Compared before the field is overwritten below, since the field is the old value.
        val passthroughChanged = hdmiPassthrough != currentHdmiPassthrough
        currentBufferProfile = bufferProfile
        currentHdmiPassthrough = hdmiPassthrough
        currentLiveStreamPrebuffer = liveStreamPrebuffer
        // Resolved on the caller's thread from the new values; if the instance is not created yet,
        // creation reads the stored fields instead.
        val cfg = resolveBufferConfig(bufferProfile, liveStreamPrebuffer)
        scope.launch(mpvDispatcher) {
            if (!initialized) return@launch
            // Any other change is applied live.
            if (passthroughChanged) {
                // Passthrough is only applied at init, so the instance is recreated
                recreateAndReloadOnMpvThread(_state.value.currentUrl)
            } else {
                // Only the demuxer and cache settings are updated here; a passthrough change
                // instead rebuilds the instance, which then reads every current* field.
                mpv?.setPropertyString("demuxer-max-bytes", cfg.mpvDemuxerMaxBytes)
                mpv?.setPropertyString("demuxer-max-back-bytes", cfg.mpvDemuxerBackBytes)
                mpv?.setPropertyInt("demuxer-readahead-secs", cfg.mpvReadaheadSecs)
                mpv?.setPropertyInt("cache-pause-wait", cfg.mpvCachePauseWaitSecs)
            }
        }
    }

    // Flipped by each hard reset and read at creation, where true selects software decoding only.
    private var forceSoftwareHwdec = false

    // ── Lifecycle ──

    override fun onLifecyclePause() {
        // While set, play calls are refused, end-of-file reactions quit, and the watchdog idles.
        lifecyclePaused = true
        // The generation bump voids a pending end-of-file reaction; consecutiveReconnects is left
        // as it is.
        playGeneration++
        pendingPlayUrl = null
        stallSeconds = 0
        healthySeconds = 0
        _state.value = _state.value.copy(buffering = false, reconnecting = false)
        scope.launch(mpvDispatcher) {
            if (initialized) {
                mpv?.setPropertyBoolean("pause", true)
                // Stopping unloads the file but currentUrl stays in state; onLifecycleResume only
                // clears the flag and does not restart playback.
                mpv?.command("stop")
            }
        }
    }

    override fun onLifecycleResume() {
        lifecyclePaused = false
    }

    override fun release() {
        // The destroy task is queued behind any mpv work already posted, and shutdown still lets
        // queued tasks run.
        watchdogJob?.cancel()
        executor.execute {
            destroyOnMpvThread()
        }
        executor.shutdown()
    }

    // ── MPV init/destroy (no surface) ──

    private fun ensureInitializedOnMpvThread() {
        // Repeated calls return at once; if native creation throws, mpv stays null and every
        // caller's null check skips its work.
        if (initialized) return
        val m = try {
            MPV().also { it.create(appContext) }
        } catch (e: Throwable) {
            Log.e(TAG, "Failed to create MPV native instance", e)
            return
        }
        val cfg = resolveBufferConfig(currentBufferProfile, currentLiveStreamPrebuffer)
        val cacheDir = appContext.cacheDir.absolutePath

        // Disable config file + point all writable paths to cache
        m.setOptionString("config", "no")
        m.setOptionString("config-dir", cacheDir)
        m.setOptionString("gpu-shader-cache-dir", cacheDir)
        m.setOptionString("icc-cache-dir", cacheDir)

        // Video — GPU output with Android context, MediaCodec HW decoding with software fallback
        m.setOptionString("vo", "gpu")
        m.setOptionString("gpu-context", "android")
        m.setOptionString("opengl-es", "yes")
        // API 26 and up tries direct MediaCodec output, then the copy mode, then software; older
        // devices start with the copy mode; after a hard reset that set the flag, software only.
        val hwdecMode = if (forceSoftwareHwdec) "no" else if (Build.VERSION.SDK_INT >= 26) "mediacodec,mediacodec-copy,no" else "mediacodec-copy,no"
        m.setOptionString("hwdec", hwdecMode)
        m.setOptionString("video-sync", "audio")
        m.setOptionString("framedrop", "vo")

        // Audio — AudioTrack primary, OpenSLES fallback
        m.setOptionString("ao", "audiotrack,opensles")

        // Bitstream passthrough (AC3/E-AC3/DTS/TrueHD)
        if (currentHdmiPassthrough) {
            // This is only set at creation, which is why reconfigure rebuilds the instance when
            // passthrough changes.
            m.setOptionString("audio-spdif", "ac3,eac3,dts,dts-hd,truehd")
        }

        // Cache / Buffering
        m.setOptionString("cache", "yes")

        m.setOptionString("demuxer-max-bytes", cfg.mpvDemuxerMaxBytes)
        m.setOptionString("demuxer-max-back-bytes", cfg.mpvDemuxerBackBytes)
        // Before init every setting goes in as a string option, so the int read-ahead and wait
        // values are converted.
        m.setOptionString("demuxer-readahead-secs", cfg.mpvReadaheadSecs.toString())
        m.setOptionString("cache-pause", "yes")
        m.setOptionString("cache-pause-initial", "yes")
        m.setOptionString("cache-pause-wait", cfg.mpvCachePauseWaitSecs.toString())

        // HLS: always pick the highest bitrate
        m.setOptionString("hls-bitrate", "max")

        // Networking
        m.setOptionString("tls-verify", "yes")
        m.setOptionString("network-timeout", "10")
        m.setOptionString("user-agent", "IPTV-STB/1.0")
        m.setOptionString("stream-lavf-o", "reconnect=1,reconnect_streamed=1,reconnect_delay_max=5")

        // Loop / playback behavior
        m.setOptionString("keep-open", "no")
        // keep-open off unloads a file at its end and idle on keeps mpv running, which leaves the
        // idle-active state the end-of-file handler checks.
        m.setOptionString("idle", "yes")
        // force-window stays off until a surface is attached
        m.setOptionString("force-window", "no")

        // Aspect ratio
        applyAspectOptions(m, currentAspectMode)

        // Logging — warnings and errors go to logcat
        m.addLogObserver(logObserver)

        // Everything set before this call is a startup option; after it, changes go through
        // properties.
        m.init()

        m.setOptionString("force-window", "no")

        // Observers are added after init, before any file can be loaded.
        m.addObserver(observer)

        // Formats: 1 = string, 3 = flag, 4 = int64, 5 = double
        m.observeProperty("time-pos", 5)
        m.observeProperty("duration", 5)
        m.observeProperty("pause", 3)
        m.observeProperty("paused-for-cache", 3)
        m.observeProperty("core-idle", 3)
        m.observeProperty("video-params/h", 4)
        m.observeProperty("container-fps", 5)
        m.observeProperty("demuxer-cache-duration", 5)
        m.observeProperty("video-codec", 1)
        m.observeProperty("aid", 4)
        m.observeProperty("sid", 4)
        m.observeProperty("track-list/count", 4)

        // The instance is published only after it is fully set up, so other mpv-thread code sees
        // either null or a ready instance.
        mpv = m
        initialized = true
    }

    // Observers are removed first so no callbacks arrive during teardown; the surface is detached
    // before destroy, and a failure there is ignored so destroy still runs.
    private fun destroyOnMpvThread() {
        if (!initialized) return
        mpv?.removeObserver(observer)
        mpv?.removeLogObserver(logObserver)
        if (surfaceAttached) {
            try {
                mpv?.setPropertyString("vo", "null")
                mpv?.setOptionString("force-window", "no")
                mpv?.detachSurface()
            } catch (_: Exception) {}
            surfaceAttached = false
        }
        mpv?.destroy()
        mpv = null
        initialized = false
    }

    // Used for passthrough changes and hard resets; the generation bump voids pending end-of-file
    // reactions of the old instance.
    private fun recreateAndReloadOnMpvThread(urlToReload: String) {
        playGeneration++
        destroyOnMpvThread()
        ensureInitializedOnMpvThread()
        val m = mpv ?: return
        val surf = lastSurface
        if (surf != null) {
            m.attachSurface(surf)
            if (lastSurfaceW > 0 && lastSurfaceH > 0) {
                m.setPropertyString("android-surface-size", "${lastSurfaceW}x${lastSurfaceH}")
            }
            m.setOptionString("force-window", "yes")
            m.setPropertyString("vo", "gpu")
            surfaceAttached = true
            if (urlToReload.isNotEmpty()) {
                // Resuming with userPaused keeps a paused user paused across the rebuild.
                m.setPropertyBoolean("pause", userPaused)
                m.command("loadfile", urlToReload, "replace")
            }
        } else if (urlToReload.isNotEmpty()) {
            // Without a surface the URL is parked, as in a play call before attach.
            pendingPlayUrl = urlToReload
        }
    }

    // ── Surface attach/resize/detach ──

    fun attachSurface(surface: android.view.Surface, width: Int, height: Int) {
        lastSurface = surface
        lastSurfaceW = width
        lastSurfaceH = height
        scope.launch(mpvDispatcher) {
            ensureInitializedOnMpvThread()
            val m = mpv ?: return@launch
            m.attachSurface(surface)
            m.setPropertyString("android-surface-size", "${width}x${height}")
            m.setOptionString("force-window", "yes")
            m.setPropertyString("vo", "gpu")
            surfaceAttached = true
            // A parked URL wins over the state's URL; after a detach and reattach the state's URL
            // reloads the same stream.
            val url = pendingPlayUrl ?: _state.value.currentUrl
            pendingPlayUrl = null
            if (url.isNotEmpty()) {
                playGeneration++
                m.setPropertyBoolean("pause", userPaused)
                m.command("loadfile", url, "replace")
            }
        }
    }

    // The size is stored even when nothing is attached so a later recreation uses it.
    fun resizeSurface(width: Int, height: Int) {
        lastSurfaceW = width
        lastSurfaceH = height
        scope.launch(mpvDispatcher) {
            if (!initialized || !surfaceAttached) return@launch
            mpv?.setPropertyString("android-surface-size", "${width}x${height}")
        }
    }

    // lastSurface is cleared at once so a recreation does not attach a surface the host has given
    // up; video output is switched to null before the detach.
    fun detachSurface() {
        lastSurface = null
        scope.launch(mpvDispatcher) {
            if (!initialized || !surfaceAttached) return@launch
            surfaceAttached = false
            try {
                mpv?.setPropertyString("vo", "null")
                mpv?.setOptionString("force-window", "no")
                mpv?.detachSurface()
            } catch (_: Exception) {}
        }
    }

    // ── Watchdog + auto-reconnect ──

    private fun startWatchdogLoop() {
        // Runs on the scope's own dispatcher rather than the mpv thread and reads only state and
        // engine fields.
        watchdogJob?.cancel()
        watchdogJob = scope.launch {
            while (isActive) {
                delay(1000)
                val current = _state.value
                // Counters are reset here so a stop, pause or host pause never carries stalled
                // ticks into the next playback.
                if (current.currentUrl.isEmpty() || userPaused || lifecyclePaused) {
                    stallSeconds = 0
                    healthySeconds = 0
                    continue
                }

                // E.g. positions 10.0 then 10.0 are not progress while 10.0 then 11.0 are; a
                // position of 0 never counts.
                val positionChanged = current.positionSec > 0.0 && current.positionSec != lastWatchedPos
                val isProgressing = positionChanged && !buffering && !coreIdle

                if (isProgressing) {
                    lastWatchedPos = current.positionSec
                    stallSeconds = 0
                    healthySeconds++

                    // Reset reconnect counter after stable playback
                    if (healthySeconds >= 5) {
                        consecutiveReconnects = 0
                        if (_state.value.reconnecting) {
                            _state.value = _state.value.copy(reconnecting = false)
                        }
                    }
                } else {
                    healthySeconds = 0
                    stallSeconds++

                    val cfg = resolveBufferConfig(currentBufferProfile, currentLiveStreamPrebuffer)
                    // Buffering and plain stalls use separate thresholds; archive playback is never reloaded here
                    val threshold = if (buffering) cfg.watchdogBufferingSec else cfg.watchdogStallSec
                    // stallSeconds must exceed the threshold, so with a threshold of N the reload
                    // comes on tick N+1.
                    if (!current.isArchiveMode && stallSeconds > threshold) {
                        reloadCurrentStream()
                    }
                }
            }
        }
    }

    // Each reload counts as an attempt; the first loads the URL again and the second in a row is
    // turned into a hard reset on the mpv thread.
    private fun reloadCurrentStream() {
        val url = _state.value.currentUrl
        if (url.isEmpty()) return

        playGeneration++
        stallSeconds = 0
        // Trace: 0 becomes 1 and a plain loadfile follows; 1 becomes 2, the mpv thread resets it
        // to 0, flips the decoding mode and rebuilds the instance.
        consecutiveReconnects++

        Log.w(TAG, "Reloading MPV stream (attempt=$consecutiveReconnects): $url")
        // Copies the latest logged error into state beside the reconnecting flag.
        _state.value = _state.value.copy(
            buffering = true,
            reconnecting = true,
            lastErrorHint = lastErrorHint,
        )

        scope.launch(mpvDispatcher) {
            if (!initialized) return@launch

            // After 2+ failures, do a HARD reset — destroy and recreate the MPV instance,
            // toggling between hardware and software decoding.
            if (consecutiveReconnects >= 2) {
                Log.w(TAG, "Performing hard MPV reset after $consecutiveReconnects reconnect attempts")
                consecutiveReconnects = 0
                forceSoftwareHwdec = !forceSoftwareHwdec
                recreateAndReloadOnMpvThread(url)
                return@launch
            }

            // With no surface attached nothing is loaded and the URL is not parked.
            if (surfaceAttached) {
                mpv?.setPropertyBoolean("pause", userPaused)
                mpv?.command("loadfile", url, "replace")
            }
        }
    }

    // ── Track refresh ──

    private fun refreshTracksAsync() {
        // Each track is read by index; entries with no type or id are skipped and only audio and
        // subtitle tracks are kept.
        scope.launch(mpvDispatcher) {
            val m = mpv ?: return@launch
            val count = m.getPropertyInt("track-list/count") ?: 0
            val audios = mutableListOf<MediaTrackItem>()
            val subs = mutableListOf<MediaTrackItem>()
            var aid = ""
            var sid = ""

            for (i in 0 until count) {
                val type = m.getPropertyString("track-list/$i/type") ?: continue
                if (type != "audio" && type != "sub") continue
                val trackId = m.getPropertyInt("track-list/$i/id") ?: continue
                val lang = m.getPropertyString("track-list/$i/lang")?.uppercase() ?: ""
                val title = m.getPropertyString("track-list/$i/title") ?: ""
                val selected = m.getPropertyBoolean("track-list/$i/selected") ?: false
                // E.g. title "Main" with lang "eng" gives "Main (ENG)", and a track with neither
                // gives "#3" for id 3.
                val label = when {
                    title.isNotEmpty() && lang.isNotEmpty() -> "$title ($lang)"
                    title.isNotEmpty() -> title
                    lang.isNotEmpty() -> lang
                    else -> "#$trackId"
                }
                // Ids look like "audio:2"; trackIndex carries the mpv id that the select methods
                // set.
                val id = "$type:$trackId"
                val item = MediaTrackItem(id = id, groupIndex = 0, trackIndex = trackId, kind = type, label = label, selected = selected)
                if (type == "audio") {
                    audios.add(item)
                    if (selected) aid = id
                } else {
                    subs.add(item)
                    if (selected) sid = id
                }
            }

            // Lists are replaced whole; a kind with no selected track gets an empty current id.
            _state.value = _state.value.copy(
                audioTracks = audios,
                subtitleTracks = subs,
                currentAudioId = aid,
                currentSubtitleId = sid,
            )
        }
    }

    companion object {
        private const val TAG = "MpvPlayerEngine"
    }
}
