/*
 * Pairs an optional current EPG entry with the optional next one.
 */
package online.brivetor.stb.core

data class CurrentAndNextEpg(
    val current: EpgCurrentInfo? = null,
    val next: EpgProgramme? = null,
)
