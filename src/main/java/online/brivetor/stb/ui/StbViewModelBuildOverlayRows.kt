/*
 * Builds a channel's overlay programme rows from its catch-up settings, passing
 * epgTimeOffsetMinutes as seconds, so 90 becomes 5400.
 */
package online.brivetor.stb.ui

import online.brivetor.stb.core.ChannelInfo
import online.brivetor.stb.core.StbSettings

internal fun StbViewModel.buildOverlayRows(ch: ChannelInfo, st: StbSettings) =
    epgManager.buildChannelProgrammeRows(
        ch,
        st.catchupEnabled,
        st.catchupDays,
        st.epgTimeOffsetMinutes * 60L
    )
