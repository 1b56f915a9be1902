package online.brivetor.stb.player

import kotlinx.coroutines.flow.StateFlow

/**
 * Playback contract; progress is exposed through the state flow rather than callbacks.
 */
interface StbPlayerEngine {
    val state: StateFlow<PlayerPlaybackState>
    fun playLive(url: String, isTimeshift: Boolean = false)
    fun playArchive(url: String, startUtc: Long, endUtc: Long, initialOffsetSec: Long = 0L, offsetUrlResolver: ((Long) -> String?)? = null)
    /**
     * Takes a delta relative to the current position, unlike seekAbsolute.
     */
    fun seekRelative(deltaSec: Double)
    fun seekAbsolute(targetSec: Double)
    fun togglePause()
    fun setPaused(pause: Boolean)
    fun stop()
    fun setAspectMode(mode: String)
    fun selectAudioTrack(item: MediaTrackItem)
    fun selectSubtitleTrack(item: MediaTrackItem?)
    /**
     * The liveStreamPrebuffer default of true matches resolveBufferConfig.
     */
    fun reconfigure(bufferProfile: String, fpsMode: String, hdmiPassthrough: Boolean = false, liveStreamPrebuffer: Boolean = true)
    fun onLifecyclePause()
    fun onLifecycleResume()
    fun release()
}
