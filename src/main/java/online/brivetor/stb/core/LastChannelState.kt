/*
 * Holds last and previous channel ids and numbers; both numbers default to 1.
 */
package online.brivetor.stb.core

data class LastChannelState(
    val lastChannelId: String = "",
    val lastChannelNumber: Int = 1,
    val prevChannelId: String = "",
    val prevChannelNumber: Int = 1
)
