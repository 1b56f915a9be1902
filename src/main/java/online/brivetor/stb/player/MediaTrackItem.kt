/*
 * Immutable value describing one media track: its id, group and track position, kind, label and
 * whether it is selected.
 */
package online.brivetor.stb.player

data class MediaTrackItem(
    val id: String,
    val groupIndex: Int,
    val trackIndex: Int,
    val kind: String,
    val label: String,
    val selected: Boolean,
)
