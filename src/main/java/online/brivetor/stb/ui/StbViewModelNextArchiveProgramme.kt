/*
 * Passes prog.endUtc, the channel's id and name and offsetSec to
 * epgManager.getNextArchiveProgramme, which may return null.
 */
package online.brivetor.stb.ui

import online.brivetor.stb.core.ChannelInfo
import online.brivetor.stb.core.EpgProgramme

internal fun StbViewModel.loadNextProgramme(ch: ChannelInfo, prog: EpgProgramme, offsetSec: Long): EpgProgramme? =
    epgManager.getNextArchiveProgramme(ch.id, ch.name, prog.endUtc, offsetSec)
