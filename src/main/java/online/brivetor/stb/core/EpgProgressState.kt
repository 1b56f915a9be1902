/*
 * Holds guide-update status; bytesTotal defaults to -1, while the other counters default to zero.
 */
package online.brivetor.stb.core

data class EpgProgressState(
    val updating: Boolean = false,
    val progressPercent: Int = 0,
    val parsedCount: Int = 0,
    val bytesReceived: Long = 0,
    val bytesTotal: Long = -1,
    val lastUpdatedUtc: Long = 0L,
    val lastError: String = ""
)
