/*
 * Immutable set of playlist and player preferences. Defaults give empty playlist and EPG URLs,
 * twelve-hour updates, seven catch-up days, German language and no favorites. Changes are made
 * through copy().
 */
package online.brivetor.stb.core

data class StbSettings(
    val m3uUrl: String = "",
    val epgUrl: String = "",
    val updateIntervalHours: Int = 12,
    val catchupEnabled: Boolean = true,
    val catchupDays: Int = 7,
    val cecEnabled: Boolean = true,
    val language: String = "de",
    val aspectMode: String = "original",
    val uiScaleLevel: Int = 0,
    val bufferProfile: String = "normal",
    val liveStreamPrebuffer: Boolean = true,
    val fpsAdaptionMode: String = "seamless",
    val playerEngineType: String = "exoplayer",
    val hdmiPassthrough: Boolean = false,
    val localTimeshiftEnabled: Boolean = false,
    val epgTimeOffsetMinutes: Int = 0,
    val favorites: List<String> = emptyList()
)
