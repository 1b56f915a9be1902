/*
 * Pairs a programme with its progress value and elapsed, remaining and total minutes.
 */
package online.brivetor.stb.core

data class EpgCurrentInfo(
    val programme: EpgProgramme,
    val progress: Float,
    val elapsedMin: Int,
    val remainingMin: Int,
    val totalMin: Int
)
