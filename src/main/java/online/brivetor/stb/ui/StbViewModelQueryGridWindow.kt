/*
 * Forwards a channel slice, the winStart to winEnd window and globalOffSec unchanged to
 * epgManager.queryGridWindow.
 */
package online.brivetor.stb.ui

import online.brivetor.stb.core.ChannelInfo

internal fun StbViewModel.queryGridWindow(slice: List<ChannelInfo>, winStart: Long, winEnd: Long, globalOffSec: Long) =
    epgManager.queryGridWindow(slice, winStart, winEnd, globalOffSec)
