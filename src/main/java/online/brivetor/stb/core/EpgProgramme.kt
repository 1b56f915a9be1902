/*
 * Holds one guide entry; every field has an empty or zero default.
 */
package online.brivetor.stb.core

data class EpgProgramme(
    val channelId: String = "",
    val startUtc: Long = 0L,
    val endUtc: Long = 0L,
    val title: String = "",
    val description: String = "",
    val iconUrl: String = "",
    val category: String = ""
)
