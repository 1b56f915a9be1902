/*
 * Waits out an optional debounce, builds a channel's programme rows on the IO dispatcher, then
 * publishes them with a clamped selection.
 */
package online.brivetor.stb.ui

import kotlinx.coroutines.Dispatchers
import online.brivetor.stb.core.ChannelInfo
import online.brivetor.stb.core.StbSettings

internal suspend fun StbViewModel.loadChannelOverlayProgrammes(debounceMs: Long, ch: ChannelInfo, st: StbSettings) {
    // A zero or negative debounceMs skips the wait.
    if (debounceMs > 0L) kotlinx.coroutines.delay(debounceMs)
    val (rows, liveIdx) =
        kotlinx.coroutines.withContext(Dispatchers.IO) {
            buildOverlayRows(ch, st)
        }
    // With 3 rows, a liveIdx of 5 falls back to row 0, and no rows give -1 and a null selection.
    val safeIdx = when {
        liveIdx >= 0 && liveIdx < rows.size -> liveIdx
        rows.isNotEmpty() -> 0
        else -> -1
    }
    _overlayUi.value = _overlayUi.value.copy(
        programmes = rows,
        selectedProgramme = rows.getOrElse(safeIdx) { null },
        progIndex = safeIdx,
        detailScrollStep = 0
    )
}
