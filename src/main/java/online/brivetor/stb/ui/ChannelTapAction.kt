/*
 * Tap callback for one channel row, whose selected flag is fixed when the callback is built.
 */
package online.brivetor.stb.ui

import online.brivetor.stb.core.ChannelInfo

internal class ChannelTapAction(
    private val isSelected: Boolean,
    private val onPlayLiveChannel: (ChannelInfo) -> Unit,
    private val ch: ChannelInfo,
    private val onSelectChannel: (Int) -> Unit,
    private val idx: Int
): () -> Unit {

    override fun invoke() {
        // A tap on the selected row plays it live; any other row is only selected by index.
        if (isSelected) onPlayLiveChannel(ch) else onSelectChannel(idx)
    }
}
