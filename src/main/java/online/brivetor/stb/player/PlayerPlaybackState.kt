/*
 * Immutable snapshot of player status: the current URL, archive and timeshift modes, pause,
 * buffering and reconnect flags, buffer and position timing, video details, and the audio and
 * subtitle track lists with the ids of the current tracks.
 */
package online.brivetor.stb.player

/**
 * Every field has a default, so PlayerPlaybackState() gives an empty starting state, and as a data
 * class it is updated through copy.
 */
data class PlayerPlaybackState(
    val currentUrl: String = "",
    val isArchiveMode: Boolean = false,
    val isTimeshiftMode: Boolean = false,
    val archiveStartUtc: Long = 0L,
    val archiveEndUtc: Long = 0L,
    val paused: Boolean = false,
    val buffering: Boolean = false,
    val reconnecting: Boolean = false,
    val lastErrorHint: String = "",
    val bufferedSec: Int = 0,
    val targetBufferSec: Int = 0,
    val bufferWaitSec: Int = 0,
    val positionSec: Double = 0.0,
    val durationSec: Double = 0.0,
    val broadcastUtc: Long = 0L,
    val videoResolutionLabel: String = "",
    val videoFps: Float = 0f,
    val videoCodec: String = "",
    val audioTracks: List<MediaTrackItem> = emptyList(),
    val subtitleTracks: List<MediaTrackItem> = emptyList(),
    val currentAudioId: String = "",
    val currentSubtitleId: String = "",
)
