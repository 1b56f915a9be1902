/*
 * Pairs one channel with its list of programmes for one grid row.
 */
package online.brivetor.stb.ui

import online.brivetor.stb.core.ChannelInfo
import online.brivetor.stb.core.EpgProgramme

data class EpgGridRow(val channel: ChannelInfo, val programmes: List<EpgProgramme>)
