package online.brivetor.stb.ui

import online.brivetor.stb.core.ChannelInfo

/** The reference time is left at its default; only the EPG offset is passed. */
internal fun StbViewModel.loadEpg(ch: ChannelInfo, offsetSec: Long) =
    epgManager.getCurrentAndNext(ch.id, ch.name, epgOffsetSec = offsetSec)
