package online.brivetor.stb.core

/** A category id and the number of channels in it. */
data class CategoryEntry(
    val id: String,
    val channelCount: Int,
)
