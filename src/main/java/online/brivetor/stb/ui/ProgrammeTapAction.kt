/*
 * Tap callback for one programme row in the guide, with its current-row and column-focus state
 * captured when built.
 */
package online.brivetor.stb.ui

import online.brivetor.stb.core.EpgRowItem

internal class ProgrammeTapAction(
    private val isCurrent: Boolean,
    private val isColFocused: Boolean,
    private val item: EpgRowItem,
    private val onActivateProgramme: (Int, Boolean) -> Unit,
    private val idx: Int,
    private val onSelectProgramme: (Int) -> Unit
): () -> Unit {

    override fun invoke() {
        // Activation needs the current row, a focused column and a live or archived programme; any
        // other tap only selects the row.
        if (isCurrent && isColFocused && (item.isArchive || item.isLive)) {
            onActivateProgramme(idx, false)
        } else {
            onSelectProgramme(idx)
        }
    }
}
