/*
 * Wraps a Media3 ExoPlayer for live and archive IPTV playback, publishing a PlayerPlaybackState
 * and the current player instance through StateFlows. playLive and playArchive reset per-stream
 * counters, install a media source from buildMediaSource and seed the state; player listeners then
 * update buffering, resolution, codec, tracks and errors. A coroutine loop started at construction
 * syncs position every 500 ms and runs a watchdog every second tick, escalating stalls and frozen
 * video from a reload to a hard reset that releases the player and builds a new one from the
 * current settings. Listener callbacks ignore any player that is no longer the current instance.
 */
package online.brivetor.stb.player

import android.content.Context
import android.util.Log

import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultLivePlaybackSpeedControl
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.audio.AudioCapabilities
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.hls.DefaultHlsExtractorFactory
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.source.BehindLiveWindowException
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory

import java.util.concurrent.TimeUnit
import kotlin.math.max

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import okhttp3.ConnectionPool
import okhttp3.OkHttpClient

/**
 * The initial* settings seed the current* fields that reconfigure compares against.
 * onArchivePlaybackEnded runs when an archive item reaches STATE_ENDED. onVideoFpsDetected
 * receives only frame rates above 1, except that stop() sends 0.
 */
class ExoPlayerEngine(
    context: Context,
    okHttpClient: OkHttpClient,
    private val scope: CoroutineScope,
    initialBufferProfile: String = "normal",
    initialFpsMode: String = "seamless",
    initialHdmiPassthrough: Boolean = false,
    initialLiveStreamPrebuffer: Boolean = true,
    private val onArchivePlaybackEnded: () -> Unit,
    private val onVideoFpsDetected: (Float) -> Unit = {},
) : StbPlayerEngine {

    // The player and data sources are built from the application context, so they do not hold on
    // to the context passed in.
    private val appContext = context.applicationContext

    // Derived from the caller's client with its own timeouts and its own pool of up to 5 idle
    // connections kept 60 s. Because the pool is separate, hard reset and release can evict every
    // connection without touching the caller's pool.
    private val playerHttpClient: OkHttpClient = okHttpClient.newBuilder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .connectionPool(ConnectionPool(5, 60, TimeUnit.SECONDS))
        .retryOnConnectionFailure(true)
        .build()

    // DefaultDataSource routes http(s) URIs to the OkHttp factory and local URIs to its built-in
    // sources; every network request carries the fixed user agent.
    private val dataSourceFactory = DefaultDataSource.Factory(
        appContext,
        OkHttpDataSource.Factory(playerHttpClient).setUserAgent("IPTV-STB/1.0")
    )

    private fun buildMediaSource(item: MediaItem, url: String): androidx.media3.exoplayer.source.MediaSource {
        // safeTsMode is read only here, so a change takes effect on the next source build (reload
        // or reset). True gives default TS parsing. False allows non-IDR keyframes and detects
        // access units, which lets streams lacking IDR frames start decoding.
        val tsFlags = if (safeTsMode) 0 else DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES or
            DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS
        val cleanUrl = url.substringBefore('?').lowercase()
        return when {
            cleanUrl.endsWith(".m3u8") || cleanUrl.contains("/m3u8") -> {
                // The second argument exposes CEA-608 captions even when the playlist does not
                // declare them.
                val hlsExtractorFactory = DefaultHlsExtractorFactory(
                    tsFlags,
                    true
                )
                // With chunkless preparation off, the player loads media chunks to learn track
                // formats before it is prepared. The load policy retries a failing load at least 3
                // times.
                HlsMediaSource.Factory(dataSourceFactory)
                    .setExtractorFactory(hlsExtractorFactory)
                    .setAllowChunklessPreparation(false)
                    .setLoadErrorHandlingPolicy(DefaultLoadErrorHandlingPolicy(3))
                    .createMediaSource(item)
            }
            else -> {
                // Constant-bitrate seeking makes progressive files without a seek index seekable
                // by estimating byte offsets, which affects the canPlayerSeek check in
                // seekAbsolute.
                val extractorsFactory = DefaultExtractorsFactory()
                    .setTsExtractorFlags(tsFlags)
                    .setConstantBitrateSeekingEnabled(true)
                DefaultMediaSourceFactory(dataSourceFactory, extractorsFactory)
                    .setLoadErrorHandlingPolicy(DefaultLoadErrorHandlingPolicy(3))
                    .createMediaSource(item)
            }
        }
    }

    // Single state for the UI. Every update copies the current value, and writes come from
    // listener callbacks, the polling coroutine and the public methods.
    private val _state = MutableStateFlow(PlayerPlaybackState())
    override val state: StateFlow<PlayerPlaybackState> = _state.asStateFlow()

    // Null between a hard reset's detach and the new player's creation, and after release. Every
    // use through exoPlayer must handle that window.
    private val _playerInstance = MutableStateFlow<ExoPlayer?>(null)
    val playerInstance: StateFlow<ExoPlayer?> = _playerInstance.asStateFlow()

    // These four settings are read whenever a player or live media item is built, and reconfigure
    // compares new values against them.
    private var currentBufferProfile = initialBufferProfile
    private var currentFpsMode = initialFpsMode
    private var currentHdmiPassthrough = initialHdmiPassthrough
    private var currentLiveStreamPrebuffer = initialLiveStreamPrebuffer

    // Fallback flags set by the watchdog: first safeTsMode is cleared, then software video
    // decoders are preferred. playLive, playArchive and stop restore the defaults, while a hard
    // reset keeps them.
    private var safeTsMode = true
    private var preferSoftwareVideoDecoder = false
    // -1 is a sentinel, so the first positive position the watchdog sees counts as progress.
    private var lastWatchedPosMs = -1L
    // Counted in watchdog ticks, one tick being two 500 ms loop delays, so about one second.
    private var stallSeconds = 0
    private var videoFreezeSeconds = 0
    private var lastRenderedVideoFrames = -1
    private var healthySeconds = 0
    private var consecutiveReconnects = 0
    // Volatile because it may be set from a lifecycle callback. While true, play calls, reloads
    // and the watchdog do nothing.
    @Volatile private var lifecyclePaused = false
    internal var userPaused = false
    // Programme offset in seconds at which the current archive URL starts. The player reports
    // positions from that URL's start, so the shown position is offset plus player position:
    // offset 600 plus 30 s gives 630.
    private var archiveSeekOffsetSec = 0.0
    // Maps a programme offset in seconds to an archive URL starting there, or null. Used for
    // server-side seeks and for resuming after a hard reset.
    private var serverFallbackResolver: ((Long) -> String?)? = null

    // The loop job runs until release cancels it. A pending hardResetJob is cancelled by any new
    // play, stop or pause so it cannot replace a newer stream.
    private var watchdogJob: Job? = null
    private var hardResetJob: Job? = null

    private val exoPlayer: ExoPlayer?
        get() = _playerInstance.value

    // Creates the first player and starts the polling loop, which then runs for the engine's
    // lifetime.
    init {
        _playerInstance.value = createExoPlayer(
            currentBufferProfile,
            currentFpsMode,
            currentHdmiPassthrough,
            currentLiveStreamPrebuffer
        )
        startPollingLoop()
    }

    private fun createExoPlayer(
        bufferProfile: String,
        fpsMode: String,
        hdmiPassthrough: Boolean,
        liveStreamPrebuffer: Boolean
    ): ExoPlayer {
        // The time thresholds come from the profile. With the byte target unset, the load control
        // derives it from the selected tracks. Prioritising time keeps filling up to the minimum
        // buffer duration even after the byte target is reached.
        val cfg = resolveBufferConfig(bufferProfile, liveStreamPrebuffer)
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                cfg.minBufferMs,
                cfg.maxBufferMs,
                cfg.bufferForPlaybackMs,
                cfg.bufferForPlaybackAfterRebufferMs
            )
            .setTargetBufferBytes(C.LENGTH_UNSET)
            .setPrioritizeTimeOverSizeThresholds(true)
            .build()

        // These speeds apply only when the media defines no live speed limits. Speed is adjusted
        // by at most 1% and at most every 30 s, so live-edge correction is slow and gentle.
        val liveSpeedControl = DefaultLivePlaybackSpeedControl.Builder()
            .setFallbackMinPlaybackSpeed(0.99f)
            .setFallbackMaxPlaybackSpeed(1.01f)
            .setMinUpdateIntervalMs(30_000)
            .build()

        // The renderer calls this whenever it needs decoders, so the flag is read at each codec
        // setup. When it is set, a stable sort moves software-only decoders ahead for video MIME
        // types and keeps the rest in order; audio lists are never reordered.
        val codecSelector = MediaCodecSelector { mimeType, requiresSecureDecoder, requiresTunnelingDecoder ->
            var decoders = MediaCodecSelector.DEFAULT
                .getDecoderInfos(mimeType, requiresSecureDecoder, requiresTunnelingDecoder)
            if (preferSoftwareVideoDecoder && mimeType.startsWith("video/")) {
                decoders = decoders.sortedBy { if (it.softwareOnly) 0 else 1 }
            }
            decoders
        }

        // With passthrough on, the audio sink uses the device's reported capabilities, so encoded
        // formats can be sent to HDMI. Otherwise the default capabilities limit output to PCM, and
        // compressed audio is decoded.
        val renderersFactory = object : DefaultRenderersFactory(appContext) {
            override fun buildAudioSink(
                context: Context,
                enableFloatOutput: Boolean,
                enableAudioTrackPlaybackParams: Boolean
            ): AudioSink {
                val capabilities = if (hdmiPassthrough) {
                    AudioCapabilities.getCapabilities(context, AudioAttributes.DEFAULT, null)
                } else {
                    AudioCapabilities.DEFAULT_AUDIO_CAPABILITIES
                }
                return DefaultAudioSink.Builder(context)
                    .setAudioCapabilities(capabilities)
                    .setEnableFloatOutput(enableFloatOutput)
                    .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
                    .build()
            }
        }
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
            .setMediaCodecSelector(codecSelector)
            .setEnableDecoderFallback(true)

        // Passing true lets the player manage audio focus. Becoming noisy pauses playback, and the
        // network wake mode holds wake and Wi-Fi locks while playing.
        val exo = ExoPlayer.Builder(appContext, renderersFactory)
            .setMediaSourceFactory(DefaultMediaSourceFactory(dataSourceFactory))
            .setLoadControl(loadControl)
            .setLivePlaybackSpeedControl(liveSpeedControl)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                    .build(),
                true
            )
            .setHandleAudioBecomingNoisy(true)
            .setWakeMode(C.WAKE_MODE_NETWORK)
            .build()

        // playWhenReady is set so each prepare starts playback at once. Any fpsMode other than
        // "off" switches display frame rate only when seamless.
        exo.playWhenReady = true
        exo.setVideoChangeFrameRateStrategy(
            if (fpsMode == "off") C.VIDEO_CHANGE_FRAME_RATE_STRATEGY_OFF else C.VIDEO_CHANGE_FRAME_RATE_STRATEGY_ONLY_IF_SEAMLESS
        )
        // Listeners capture this exo so each callback can compare it with the current instance.
        attachListeners(exo)
        return exo
    }

    private fun attachListeners(exo: ExoPlayer) {
        exo.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                // A released or replaced player may still deliver callbacks; without this guard
                // they would overwrite the new stream's state.
                if (exo !== exoPlayer) return
                val isBuffering = playbackState == Player.STATE_BUFFERING
                val current = _state.value
                // READY clears the reconnecting flag; other states keep it so the indicator
                // survives intermediate BUFFERING.
                _state.value = current.copy(
                    buffering = isBuffering,
                    reconnecting = if (playbackState == Player.STATE_READY) false else current.reconnecting
                )
                // An archive ending is reported to the caller. A live stream that ends is reloaded
                // unless the user paused, so a closed live connection counts as an interruption.
                if (playbackState == Player.STATE_ENDED) {
                    if (current.isArchiveMode) {
                        onArchivePlaybackEnded()
                    } else if (current.currentUrl.isNotEmpty() && !userPaused) {
                        reloadCurrentStream()
                    }
                }
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                if (exo !== exoPlayer) return
                // Syncs on play/pause transitions so position and the paused flag update
                // immediately rather than on the next 500 ms tick.
                syncPositionAndDuration()
            }

            override fun onVideoSizeChanged(videoSize: VideoSize) {
                if (exo !== exoPlayer) return
                val h = videoSize.height
                // Height bands: 2160 gives "4K", 1080 gives "1080p", 720 gives "720p", 576 gives
                // "576p", and 0 (unknown) gives "".
                val label = when {
                    h >= 2000 -> "4K"
                    h >= 1000 -> "1080p"
                    h >= 700 -> "720p"
                    h > 0 -> "${h}p"
                    else -> ""
                }
                val current = _state.value
                if (current.videoResolutionLabel != label) {
                    _state.value = current.copy(videoResolutionLabel = label)
                }
            }

            override fun onTracksChanged(tracks: Tracks) {
                if (exo !== exoPlayer) return
                updateTracks(tracks)
            }

            override fun onPlayerError(error: PlaybackException) {
                if (exo !== exoPlayer) return
                val current = _state.value
                Log.w(TAG, "ExoPlayer error (${error.errorCodeName}) on ${current.currentUrl}", error)
                // Falling behind the live window is handled by jumping to the live edge and
                // preparing again, without counting a reconnect.
                if (isBehindLiveWindow(error) && !current.isArchiveMode) {
                    exo.seekToDefaultPosition()
                    exo.prepare()
                } else if (!current.isArchiveMode && current.currentUrl.isNotEmpty() && !userPaused) {
                    // Other live errors mark the state reconnecting, wait 1.5 s, then reload only
                    // if the same URL is still current, the user has not paused and this player is
                    // still current. Archive errors are only logged here.
                    scope.launch {
                        _state.value = _state.value.copy(reconnecting = true)
                        delay(1_500)
                        if (_state.value.currentUrl == current.currentUrl && !userPaused && exo === exoPlayer) {
                            reloadCurrentStream()
                        }
                    }
                }
            }
        })

        // Reads the video format each time the decoder input changes, to report codec and frame
        // rate.
        exo.addAnalyticsListener(object : androidx.media3.exoplayer.analytics.AnalyticsListener {
            override fun onVideoInputFormatChanged(
                eventTime: androidx.media3.exoplayer.analytics.AnalyticsListener.EventTime,
                format: androidx.media3.common.Format,
                decoderReuseEvaluation: androidx.media3.exoplayer.DecoderReuseEvaluation?
            ) {
                if (exo !== exoPlayer) return
                // An unknown frame rate (no value, below 1) is reported as 0.
                val fps = if (format.frameRate > 1f) format.frameRate else 0f
                // MIME types not listed give an empty codec label.
                val codec = when (format.sampleMimeType) {
                    androidx.media3.common.MimeTypes.VIDEO_H264 -> "H.264"
                    androidx.media3.common.MimeTypes.VIDEO_H265 -> "HEVC"
                    androidx.media3.common.MimeTypes.VIDEO_AV1 -> "AV1"
                    androidx.media3.common.MimeTypes.VIDEO_MPEG2 -> "MPEG2"
                    androidx.media3.common.MimeTypes.VIDEO_VP9 -> "VP9"
                    else -> ""
                }
                val current = _state.value
                _state.value = current.copy(videoFps = fps, videoCodec = codec)
                // Only a known frame rate reaches the callback, so frame-rate switching is not
                // asked for an unknown rate.
                if (fps > 1f) {
                    onVideoFpsDetected(fps)
                }
            }
        })
    }

    // Walks the whole cause chain, since the live-window exception can be wrapped inside the
    // PlaybackException.
    private fun isBehindLiveWindow(e: PlaybackException): Boolean {
        var cause: Throwable? = e
        while (cause != null) {
            if (cause is BehindLiveWindowException) return true
            cause = cause.cause
        }
        return false
    }

    // Buffer and passthrough settings are fixed when a player is built, so changing them needs a
    // new player. The new values are stored before the reset so createExoPlayer reads them.
    override fun reconfigure(
        bufferProfile: String,
        fpsMode: String,
        hdmiPassthrough: Boolean,
        liveStreamPrebuffer: Boolean
    ) {
        val bufferChanged = bufferProfile != currentBufferProfile || liveStreamPrebuffer != currentLiveStreamPrebuffer
        val fpsChanged = fpsMode != currentFpsMode
        val passthroughChanged = hdmiPassthrough != currentHdmiPassthrough

        if (!bufferChanged && !fpsChanged && !passthroughChanged) return

        currentBufferProfile = bufferProfile
        currentFpsMode = fpsMode
        currentHdmiPassthrough = hdmiPassthrough
        currentLiveStreamPrebuffer = liveStreamPrebuffer

        if (bufferChanged || passthroughChanged) {
            hardResetCurrentPlayback()
        } else if (fpsChanged) {
            // Safe to apply dynamically without full reset
            exoPlayer?.setVideoChangeFrameRateStrategy(
                if (fpsMode == "off") C.VIDEO_CHANGE_FRAME_RATE_STRATEGY_OFF else C.VIDEO_CHANGE_FRAME_RATE_STRATEGY_ONLY_IF_SEAMLESS
            )
            // Sends the known frame rate again so the frame-rate handling can reapply it under the
            // new mode.
            val currentFps = _state.value.videoFps
            if (currentFps > 1f) {
                onVideoFpsDetected(currentFps)
            }
        }
    }

    private fun hardResetCurrentPlayback() {
        // Cancels a pending reset so two resets cannot both build players.
        hardResetJob?.cancel()
        // The state is captured before anything changes, because startArchiveInternal and
        // startLiveInternal replace the state and the offset. The offset is truncated to whole
        // seconds.
        val currentState = _state.value
        val wasPlayingUrl = currentState.currentUrl
        val wasArchive = currentState.isArchiveMode
        val wasTimeshift = currentState.isTimeshiftMode
        val resumePosSec = currentState.positionSec
        val wasOffsetSec = archiveSeekOffsetSec.toLong()

        // Reset watchdog counters
        consecutiveReconnects = 0
        stallSeconds = 0
        videoFreezeSeconds = 0
        lastRenderedVideoFrames = -1
        healthySeconds = 0

        val oldPlayer = exoPlayer
        // Clearing the instance first makes the identity guards drop callbacks the old player
        // fires while stopping and releasing.
        _playerInstance.value = null // Detach old player immediately
        oldPlayer?.stop()
        oldPlayer?.clearMediaItems()
        oldPlayer?.release()

        // Idle connections are evicted on the IO dispatcher before the new player is built, so the
        // new player opens fresh connections.
        hardResetJob = scope.launch {
            withContext(Dispatchers.IO) {
                try {
                    playerHttpClient.dispatcher.cancelAll()
                    playerHttpClient.connectionPool.evictAll()
                } catch (_: Exception) {}
            }
            val newPlayer = createExoPlayer(
                currentBufferProfile,
                currentFpsMode,
                currentHdmiPassthrough,
                currentLiveStreamPrebuffer
            )
            _playerInstance.value = newPlayer

            // With no URL playing, only the new player is installed.
            if (wasPlayingUrl.isNotEmpty()) {
                if (wasArchive) {
                    // The archive resumes at the position through the URL for that offset. Without
                    // one, the old URL plays again from the offset it starts at.
                    val resumeUrl = serverFallbackResolver?.invoke(resumePosSec.toLong())
                    // With a resolver URL, playback resumes at the last position: positionSec
                    // 1234.7 asks for offset 1234. Otherwise the old URL restarts at its old
                    // offset, not at the last position. Fallback flags are kept so the escalation
                    // survives the reset.
                    startArchiveInternal(
                        newPlayer,
                        resumeUrl ?: wasPlayingUrl,
                        currentState.archiveStartUtc,
                        currentState.archiveEndUtc,
                        if (resumeUrl != null) resumePosSec.toLong() else wasOffsetSec,
                        serverFallbackResolver,
                        resetFallbackFlags = false
                    )
                } else {
                    // Live restarts at the same URL, keeping the timeshift flag and the fallback
                    // flags.
                    startLiveInternal(
                        newPlayer,
                        wasPlayingUrl,
                        wasTimeshift,
                        resetFallbackFlags = false
                    )
                }
            }
        }
    }

    // Runs a sync every 500 ms and the watchdog on even ticks. Of ticks 1 to 4, all sync and ticks
    // 2 and 4 run the watchdog, giving one watchdog pass per second.
    private fun startPollingLoop() {
        watchdogJob?.cancel()
        watchdogJob = scope.launch {
            var tickCount = 0
            while (isActive) {
                delay(500)
                syncPositionAndDuration()
                if (++tickCount % 2 == 0) {
                    onWatchdogTick()
                }
            }
        }
    }

    // Recomputes position, duration, buffer and the paused flag from the player and publishes them
    // in one state copy.
    private fun syncPositionAndDuration() {
        val current = _state.value
        if (current.currentUrl.isEmpty()) return
        val exo = exoPlayer ?: return

        val rawPosMs = exo.currentPosition.coerceAtLeast(0L)
        val rawDurMs = exo.duration

        // The programme length comes from the archive bounds in seconds and is at least 60 s:
        // bounds 1000 and 1030 give 60, and 1000 and 4600 give 3600.
        val epgDurationSec = if (current.isArchiveMode && current.archiveEndUtc > current.archiveStartUtc) {
            max(60.0, (current.archiveEndUtc - current.archiveStartUtc).toDouble())
        } else {
            0.0
        }
        // An unknown or zero player duration counts as 0.
        val playerDurationSec = if (rawDurMs != C.TIME_UNSET && rawDurMs > 0L) rawDurMs.toDouble() / 1000.0 else 0.0
        // For archives the larger of programme length and player duration is used, so a URL that
        // starts at an offset still shows the full programme length.
        val effectiveDurationSec = if (current.isArchiveMode && epgDurationSec > 0.0) {
            max(epgDurationSec, playerDurationSec)
        } else {
            playerDurationSec
        }

        // An archive position is offset plus player position, clamped to the duration: offset 600,
        // player 45.5 s and duration 3600 give 645.5. A live position is the raw player position.
        val effectivePositionSec = if (current.isArchiveMode) {
            val rawPositionSec = rawPosMs.toDouble() / 1000.0
            (archiveSeekOffsetSec + rawPositionSec).let {
                if (effectiveDurationSec > 0.0) it.coerceIn(0.0, effectiveDurationSec) else it.coerceAtLeast(0.0)
            }
        } else {
            rawPosMs.toDouble() / 1000.0
        }

        // Start 5000 and position 645.5 give a broadcast time of 5645. Live playback and archives
        // without a start give 0.
        val effectiveBroadcastUtc = if (current.isArchiveMode && current.archiveStartUtc > 0L) {
            current.archiveStartUtc + effectivePositionSec.toLong()
        } else {
            0L
        }

        // Buffered time ahead of the playhead, truncated to whole seconds: 2999 ms gives 2.
        val bufferedMs = (exo.bufferedPosition - exo.currentPosition).coerceAtLeast(0L)
        val cfg = resolveBufferConfig(currentBufferProfile, currentLiveStreamPrebuffer)
        val bufferedSec = (bufferedMs / 1000L).toInt()
        // A target is shown only while buffering, and it is at least 1 s.
        val targetBufferSec = if (exo.playbackState == Player.STATE_BUFFERING) {
            (cfg.bufferForPlaybackMs / 1000).coerceAtLeast(1)
        } else {
            0
        }

        // paused mirrors userPaused on every sync.
        _state.value = current.copy(
            bufferedSec = bufferedSec,
            targetBufferSec = targetBufferSec,
            positionSec = effectivePositionSec,
            durationSec = effectiveDurationSec,
            broadcastUtc = effectiveBroadcastUtc,
            paused = userPaused
        )
    }

    // Runs once a second. It detects frozen video while playback claims to be playing, and stalled
    // position, and recovers by reloading, hard resetting or changing the fallback flags.
    private fun onWatchdogTick() {
        val current = _state.value
        // Counters are cleared while there is nothing to watch, so stale counts cannot fire right
        // after a resume.
        if (current.currentUrl.isEmpty() || userPaused || lifecyclePaused) {
            stallSeconds = 0
            videoFreezeSeconds = 0
            healthySeconds = 0
            return
        }
        val exo = exoPlayer ?: return
        val posMs = exo.currentPosition
        val ready = exo.playbackState == Player.STATE_READY
        val playing = exo.isPlaying

        // Freeze checks run only when playing, ready and with a selected video track. The first
        // tick after a reset records the frame count, and about 4 further unchanged ticks trigger.
        // The first trigger leaves safe TS mode, the second prefers software decoders, and later
        // triggers only reset with both flags as they are.
        if (playing && ready) {
            val videoGroup = exo.currentTracks.groups.find { it.type == C.TRACK_TYPE_VIDEO && it.isSelected }
            if (videoGroup != null) {
                val decoderCounters = exo.videoDecoderCounters
                if (decoderCounters != null) {
                    val currentRenderedFrames = decoderCounters.renderedOutputBufferCount
                    if (currentRenderedFrames == lastRenderedVideoFrames) {
                        videoFreezeSeconds++
                        if (videoFreezeSeconds >= 4) {
                            videoFreezeSeconds = 0
                            Log.w(TAG, "Video frozen at $currentRenderedFrames frames while audio playing; safeTs=$safeTsMode swDec=$preferSoftwareVideoDecoder")
                            // Escalate: leave safe TS mode first, then prefer software video decoders
                            if (safeTsMode) {
                                safeTsMode = false
                            } else if (!preferSoftwareVideoDecoder) {
                                preferSoftwareVideoDecoder = true
                            }
                            hardResetCurrentPlayback()
                            return
                        }
                    } else {
                        lastRenderedVideoFrames = currentRenderedFrames
                        videoFreezeSeconds = 0
                    }
                }
            } else {
                videoFreezeSeconds = 0
            }
        } else {
            videoFreezeSeconds = 0
        }

        // Progress means playing with the position moved since the last tick. After 5 such ticks
        // in a row, the reconnect count and the reconnecting flag are cleared, so reloads at least
        // 5 healthy seconds apart never escalate.
        if (playing && posMs > 0L && posMs != lastWatchedPosMs) {
            lastWatchedPosMs = posMs
            stallSeconds = 0
            healthySeconds++
            if (healthySeconds >= 5) {
                consecutiveReconnects = 0
                val s = _state.value
                if (s.reconnecting) {
                    _state.value = s.copy(reconnecting = false)
                }
            }
        } else {
            // Any tick without progress adds to the stall count. The threshold depends on whether
            // the player is buffering, and because the test is ">", a threshold of 10 reloads on
            // the 11th tick. Archive stalls are counted but never reloaded here.
            healthySeconds = 0
            stallSeconds++
            val cfg = resolveBufferConfig(currentBufferProfile, currentLiveStreamPrebuffer)
            val threshold = if (exo.playbackState == Player.STATE_BUFFERING) {
                cfg.watchdogBufferingSec
            } else {
                cfg.watchdogStallSec
            }
            if (!current.isArchiveMode && stallSeconds > threshold) {
                stallSeconds = 0
                reloadCurrentStream()
            }
        }
    }

    // Live items carry the profile's target and minimum live offsets and the same 1% speed limits
    // as the fallback control.
    private fun buildLiveMediaItem(url: String): MediaItem {
        val cfg = resolveBufferConfig(currentBufferProfile, currentLiveStreamPrebuffer)
        return MediaItem.Builder()
            .setUri(url)
            .setLiveConfiguration(
                MediaItem.LiveConfiguration.Builder()
                    .setTargetOffsetMs(cfg.liveTargetOffsetMs)
                    .setMinOffsetMs(cfg.liveMinOffsetMs)
                    .setMinPlaybackSpeed(0.99f)
                    .setMaxPlaybackSpeed(1.01f)
                    .build()
            )
            .build()
    }

    // Ignored for an empty URL or while the lifecycle is paused. A pending reset is cancelled so
    // it cannot replace this stream, and a player is created if none exists, for example after
    // release or mid-reset.
    override fun playLive(url: String, isTimeshift: Boolean) {
        if (url.isEmpty() || lifecyclePaused) return
        hardResetJob?.cancel()
        val exo = exoPlayer ?: createExoPlayer(
            currentBufferProfile,
            currentFpsMode,
            currentHdmiPassthrough,
            currentLiveStreamPrebuffer
        ).also { _playerInstance.value = it }
        startLiveInternal(exo, url, isTimeshift, resetFallbackFlags = true)
    }

    // Shared by playLive (flags reset) and hard reset (flags kept). Counters and archive data are
    // always cleared, because live positions have no offset.
    private fun startLiveInternal(
        exo: ExoPlayer,
        url: String,
        isTimeshift: Boolean,
        resetFallbackFlags: Boolean
    ) {
        userPaused = false
        stallSeconds = 0
        videoFreezeSeconds = 0
        lastRenderedVideoFrames = -1
        healthySeconds = 0
        consecutiveReconnects = 0
        lastWatchedPosMs = -1L
        archiveSeekOffsetSec = 0.0
        serverFallbackResolver = null
        if (resetFallbackFlags) {
            safeTsMode = true
            preferSoftwareVideoDecoder = false
        }

        // The state is replaced entirely, dropping old tracks, labels and fps. buffering stays
        // true until the READY callback.
        exo.stop()
        exo.clearMediaItems()
        _state.value = PlayerPlaybackState(
            currentUrl = url,
            isArchiveMode = false,
            isTimeshiftMode = isTimeshift,
            buffering = true
        )

        val item = buildLiveMediaItem(url)
        exo.setMediaSource(buildMediaSource(item, url))
        exo.playWhenReady = true
        exo.prepare()
    }

    // Same guards and player creation as playLive, for an archive URL covering startUtc to endUtc
    // and starting at initialOffsetSec into the programme.
    override fun playArchive(
        url: String,
        startUtc: Long,
        endUtc: Long,
        initialOffsetSec: Long,
        offsetUrlResolver: ((Long) -> String?)?
    ) {
        if (url.isEmpty() || lifecyclePaused) return
        hardResetJob?.cancel()
        val exo = exoPlayer ?: createExoPlayer(
            currentBufferProfile,
            currentFpsMode,
            currentHdmiPassthrough,
            currentLiveStreamPrebuffer
        ).also { _playerInstance.value = it }
        startArchiveInternal(exo, url, startUtc, endUtc, initialOffsetSec, offsetUrlResolver, resetFallbackFlags = true)
    }

    private fun startArchiveInternal(
        exo: ExoPlayer,
        url: String,
        startUtc: Long,
        endUtc: Long,
        initialOffsetSec: Long,
        offsetUrlResolver: ((Long) -> String?)?,
        resetFallbackFlags: Boolean
    ) {
        userPaused = false
        stallSeconds = 0
        videoFreezeSeconds = 0
        lastRenderedVideoFrames = -1
        healthySeconds = 0
        consecutiveReconnects = 0
        lastWatchedPosMs = -1L
        // A negative offset is treated as 0.
        archiveSeekOffsetSec = initialOffsetSec.coerceAtLeast(0L).toDouble()
        serverFallbackResolver = offsetUrlResolver
        if (resetFallbackFlags) {
            safeTsMode = true
            preferSoftwareVideoDecoder = false
        }

        exo.stop()
        exo.clearMediaItems()
        // Duration and position are published at once, so the UI shows the target before the
        // player reports anything: offset 600 gives positionSec 600 and broadcastUtc start plus
        // 600.
        val expectedDurationSec = max(60.0, (endUtc - startUtc).toDouble())
        _state.value = PlayerPlaybackState(
            currentUrl = url,
            isArchiveMode = true,
            isTimeshiftMode = false,
            archiveStartUtc = startUtc,
            archiveEndUtc = endUtc,
            buffering = true,
            positionSec = archiveSeekOffsetSec,
            durationSec = expectedDurationSec,
            broadcastUtc = startUtc + initialOffsetSec.coerceAtLeast(0L)
        )

        // Archive items carry no live configuration, so no live offset or speed correction
        // applies.
        val item = MediaItem.fromUri(url)
        exo.setMediaSource(buildMediaSource(item, url))
        exo.playWhenReady = true
        exo.prepare()
    }

    // Clears all per-stream data, including the fallback flags, but keeps the player for reuse
    // instead of releasing it. The 0 frame rate reports that no video is playing.
    override fun stop() {
        hardResetJob?.cancel()
        stallSeconds = 0
        videoFreezeSeconds = 0
        lastRenderedVideoFrames = -1
        healthySeconds = 0
        consecutiveReconnects = 0
        userPaused = false
        archiveSeekOffsetSec = 0.0
        serverFallbackResolver = null
        safeTsMode = true
        preferSoftwareVideoDecoder = false
        val exo = exoPlayer
        if (exo != null) {
            exo.stop()
            exo.clearMediaItems()
        }
        _state.value = PlayerPlaybackState()
        onVideoFpsDetected(0f)
    }

    override fun togglePause() {
        setPaused(!userPaused)
    }

    // Only playWhenReady changes, so the player keeps its media and buffering. Counters are
    // cleared, and the watchdog resets them on each tick while paused.
    override fun setPaused(pause: Boolean) {
        userPaused = pause
        stallSeconds = 0
        videoFreezeSeconds = 0
        exoPlayer?.playWhenReady = !pause
        _state.value = _state.value.copy(paused = pause)
    }

    // The target is clamped to the duration, with an upper bound of at least 1: position 100 with
    // delta -300 gives 0.
    override fun seekRelative(deltaSec: Double) {
        val current = _state.value
        if (current.currentUrl.isEmpty()) return
        val target = (current.positionSec + deltaSec).coerceIn(0.0, max(1.0, current.durationSec))
        seekAbsolute(target)
    }

    // Chooses among three paths: an in-player seek, a server seek through the resolver, or a plain
    // seek attempt.
    override fun seekAbsolute(targetSec: Double) {
        val current = _state.value
        val exo = exoPlayer ?: return
        if (current.currentUrl.isEmpty()) return
        val finalTargetSec = targetSec.coerceIn(0.0, max(1.0, current.durationSec))
        stallSeconds = 0
        videoFreezeSeconds = 0

        val canPlayerSeek = exo.isCurrentMediaItemSeekable &&
            exo.duration != C.TIME_UNSET && exo.duration > 0L
        if (canPlayerSeek) {
            // Archive targets are made relative to the URL start: target 900 with offset 600 seeks
            // to 300000 ms. A target before the offset clamps to the URL start.
            val targetMs = if (current.isArchiveMode) {
                ((finalTargetSec - archiveSeekOffsetSec).coerceAtLeast(0.0) * 1000.0).toLong()
            } else {
                (finalTargetSec * 1000.0).toLong()
            }
            exo.seekTo(targetMs)
            syncPositionAndDuration()
        } else if (current.isArchiveMode && serverFallbackResolver != null) {
            // playArchive restarts with the resolved URL as the new offset and resets counters and
            // fallback flags. A null URL leaves playback unchanged.
            val targetOffsetSec = finalTargetSec.toLong()
            val archiveUrl = serverFallbackResolver?.invoke(targetOffsetSec)
            if (archiveUrl != null) {
                playArchive(archiveUrl, current.archiveStartUtc, current.archiveEndUtc, targetOffsetSec, serverFallbackResolver)
            }
        } else {
            exo.seekTo((finalTargetSec * 1000.0).toLong())
            syncPositionAndDuration()
        }
    }

    override fun setAspectMode(mode: String) {
        // No-op: this engine does not apply aspect modes itself.
    }

    // Every call counts an attempt. The second reload without 5 healthy ticks in between becomes a
    // hard reset, which sets the count back to 0, so repeated failures alternate between reload
    // and reset.
    private fun reloadCurrentStream() {
        val current = _state.value
        val exo = exoPlayer ?: return
        if (lifecyclePaused || current.currentUrl.isEmpty()) return
        consecutiveReconnects++
        Log.w(TAG, "Reloading ExoPlayer stream (attempt=$consecutiveReconnects): ${current.currentUrl}")
        if (consecutiveReconnects >= 2) {
            Log.w(TAG, "Performing hard ExoPlayer reset after $consecutiveReconnects reconnect attempts")
            hardResetCurrentPlayback()
            return
        }
        // reconnecting stays set until READY or 5 healthy ticks.
        _state.value = current.copy(buffering = true, reconnecting = true)
        exo.stop()
        exo.clearMediaItems()
        // An archive reload restarts the current URL from its start, with the offset unchanged.
        // The source is rebuilt, so the current safeTsMode applies.
        val item = if (current.isArchiveMode) {
            MediaItem.fromUri(current.currentUrl)
        } else {
            buildLiveMediaItem(current.currentUrl)
        }
        exo.setMediaSource(buildMediaSource(item, current.currentUrl))
        exo.playWhenReady = !userPaused
        exo.prepare()
    }

    // Lists supported audio and text tracks with ids "audio:g:i" or "sub:g:i", built from the
    // group index and the track index. Unsupported tracks are skipped and do not count in the
    // numbering.
    private fun updateTracks(tracks: Tracks) {
        val audioList = mutableListOf<MediaTrackItem>()
        val subList = mutableListOf<MediaTrackItem>()
        var selAudioId = ""
        var selSubId = ""

        tracks.groups.forEachIndexed { groupIndex, group ->
            val trackType = group.type
            if (trackType == C.TRACK_TYPE_AUDIO || trackType == C.TRACK_TYPE_TEXT) {
                val categoryKey = if (trackType == C.TRACK_TYPE_AUDIO) "audio" else "sub"
                for (i in 0 until group.length) {
                    if (group.isTrackSupported(i)) {
                        val format = group.getTrackFormat(i)
                        val lang = format.language?.uppercase() ?: ""
                        val label = format.label ?: ""
                        // Label "English" with language "en" gives "English (EN)". With neither,
                        // the name is "#n", where n is the count already in that list plus one.
                        val name = when {
                            label.isNotEmpty() && lang.isNotEmpty() -> "$label ($lang)"
                            label.isNotEmpty() -> label
                            lang.isNotEmpty() -> lang
                            else -> "#${(if (categoryKey == "audio") audioList.size else subList.size) + 1}"
                        }
                        val id = "$categoryKey:$groupIndex:$i"
                        val selected = group.isTrackSelected(i)
                        val item = MediaTrackItem(
                            id = id,
                            groupIndex = groupIndex,
                            trackIndex = i,
                            kind = categoryKey,
                            label = name,
                            selected = selected
                        )
                        if (categoryKey == "audio") {
                            audioList.add(item)
                            // If several tracks are selected, the last one becomes the current id;
                            // with none the id stays "".
                            if (selected) selAudioId = id
                        } else {
                            subList.add(item)
                            if (selected) selSubId = id
                        }
                    }
                }
            }
        }

        _state.value = _state.value.copy(
            audioTracks = audioList,
            subtitleTracks = subList,
            currentAudioId = selAudioId,
            currentSubtitleId = selSubId
        )
    }

    // groupIndex refers to currentTracks as listed by updateTracks. The override replaces any
    // earlier audio override.
    override fun selectAudioTrack(item: MediaTrackItem) {
        val exo = exoPlayer ?: return
        val groups = exo.currentTracks.groups
        if (item.groupIndex < 0 || item.groupIndex >= groups.size) return
        val group = groups[item.groupIndex]
        val overrideBuilder = exo.trackSelectionParameters.buildUpon()
            .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, item.trackIndex))
        exo.trackSelectionParameters = overrideBuilder.build()
    }

    override fun selectSubtitleTrack(item: MediaTrackItem?) {
        val exo = exoPlayer ?: return
        val builder = exo.trackSelectionParameters.buildUpon()
        // null turns subtitles off and drops text overrides; a track turns the text type back on
        // and overrides it.
        if (item == null) {
            builder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                .clearOverridesOfType(C.TRACK_TYPE_TEXT)
        } else {
            val groups = exo.currentTracks.groups
            if (item.groupIndex < 0 || item.groupIndex >= groups.size) return
            val group = groups[item.groupIndex]
            builder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, item.trackIndex))
        }
        exo.trackSelectionParameters = builder.build()
    }

    override fun onLifecycleResume() {
        // Only clears the flag. Playback is not restarted, because onLifecyclePause cleared the
        // media, so the caller must play again.
        lifecyclePaused = false
    }

    // Stops and clears the media but keeps currentUrl in the state. The watchdog and reloads stay
    // idle until resume.
    override fun onLifecyclePause() {
        lifecyclePaused = true
        hardResetJob?.cancel()
        stallSeconds = 0
        videoFreezeSeconds = 0
        exoPlayer?.let {
            it.playWhenReady = false
            it.pause()
            it.stop()
            it.clearMediaItems()
        }
        _state.value = _state.value.copy(buffering = false, reconnecting = false)
    }

    // Cancels both jobs and releases the player. Connection cleanup then runs on the IO dispatcher
    // within the given scope.
    override fun release() {
        hardResetJob?.cancel()
        watchdogJob?.cancel()
        exoPlayer?.release()
        _playerInstance.value = null
        scope.launch(Dispatchers.IO) {
            try {
                playerHttpClient.dispatcher.cancelAll()
                playerHttpClient.connectionPool.evictAll()
            } catch (_: Exception) { }
        }
    }

    companion object {
        private const val TAG = "ExoPlayerEngine"
    }
}
