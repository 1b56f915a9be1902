/*
 * Carries one channel's attributes and decides whether catchup applies to it.
 */
package online.brivetor.stb.core

data class ChannelInfo(
    val number: Int = 0,
    val id: String = "",
    val name: String = "",
    val tvgId: String = "",
    val tvgName: String = "",
    val logoUrl: String = "",
    val group: String = "",
    val streamUrl: String = "",
    val catchup: String = "",
    val catchupSource: String = "",
    val catchupDays: Int = 0,
    val tvgShiftMinutes: Int = 0
) {
    /**
     * Needs the global switch; an empty catchup mode defers to whether catchupSource is set, and
     * only "none", "0" or "false" disable it.
     */
    fun hasCatchup(globalCatchupEnabled: Boolean): Boolean {
        if (!globalCatchupEnabled) return false
        if (catchup.isEmpty()) return catchupSource.isNotEmpty()
        return catchup != "none" && catchup != "0" && catchup != "false"
    }
}
