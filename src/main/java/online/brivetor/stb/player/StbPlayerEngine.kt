/*
 * Defines the contract for a playback engine, whose playback state callers observe through a
 * StateFlow, and maps buffer profile names to fixed BufferConfig values; reconfigure takes the
 * same profile name and prebuffer flag as resolveBufferConfig.
 */
package online.brivetor.stb.player

import kotlinx.coroutines.flow.StateFlow

interface StbPlayerEngine {
    val state: StateFlow<PlayerPlaybackState>
    fun playLive(url: String, isTimeshift: Boolean = false)
    fun playArchive(url: String, startUtc: Long, endUtc: Long, initialOffsetSec: Long = 0L, offsetUrlResolver: ((Long) -> String?)? = null)
    fun seekRelative(deltaSec: Double)
    fun seekAbsolute(targetSec: Double)
    fun togglePause()
    fun setPaused(pause: Boolean)
    fun stop()
    fun setAspectMode(mode: String)
    fun selectAudioTrack(item: MediaTrackItem)
    fun selectSubtitleTrack(item: MediaTrackItem?)
    fun reconfigure(bufferProfile: String, fpsMode: String, hdmiPassthrough: Boolean = false, liveStreamPrebuffer: Boolean = true)
    fun onLifecyclePause()
    fun onLifecycleResume()
    fun release()
}

/**
 * Only "low", "high" and "max" are matched by name, and any other profile falls to the middle set.
 * In every profile, turning liveStreamPrebuffer on raises each numeric value except the second,
 * while the second value and both size strings stay the same; for "low", the first value goes from
 * 3000 to 4000.
 */
fun resolveBufferConfig(profile: String, liveStreamPrebuffer: Boolean = true): BufferConfig = when (profile) {
    "low" -> if (liveStreamPrebuffer) BufferConfig(
        4000, 15000, 3000, 3000, 6000L, 3000L, 12, 18, "16M", "4M", 6, 3,
    ) else BufferConfig(
        3000, 15000, 1500, 2500, 4000L, 1500L, 10, 16, "16M", "4M", 5, 2,
    )
    "high" -> if (liveStreamPrebuffer) BufferConfig(
        14000, 50000, 12000, 8000, 18000L, 12000L, 18, 36, "64M", "16M", 20, 12,
    ) else BufferConfig(
        12000, 50000, 4000, 6000, 12000L, 4000L, 15, 25, "64M", "16M", 18, 4,
    )
    "max" -> if (liveStreamPrebuffer) BufferConfig(
        22000, 75000, 20000, 12000, 26000L, 20000L, 24, 48, "128M", "32M", 28, 20,
    ) else BufferConfig(
        20000, 75000, 6000, 8000, 16000L, 6000L, 20, 32, "128M", "32M", 25, 6,
    )
    else -> if (liveStreamPrebuffer) BufferConfig(
        7500, 30000, 6000, 5000, 12000L, 6000L, 14, 26, "32M", "8M", 12, 6,
    ) else BufferConfig(
        6000, 30000, 2500, 4000, 8000L, 2500L, 12, 20, "32M", "8M", 10, 2,
    )
}
