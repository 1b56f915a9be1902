/*
 * Groups player buffer, live offset, watchdog and mpv settings in one immutable record, with the
 * mpv demuxer sizes held as strings, not numbers.
 */
package online.brivetor.stb.player

data class BufferConfig(
    val minBufferMs: Int,
    val maxBufferMs: Int,
    val bufferForPlaybackMs: Int,
    val bufferForPlaybackAfterRebufferMs: Int,
    val liveTargetOffsetMs: Long,
    val liveMinOffsetMs: Long,
    val watchdogStallSec: Int,
    val watchdogBufferingSec: Int,
    val mpvDemuxerMaxBytes: String,
    val mpvDemuxerBackBytes: String,
    val mpvReadaheadSecs: Int,
    val mpvCachePauseWaitSecs: Int,
)
