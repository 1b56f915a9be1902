/*
 * Keeps the full channel list and publishes, through state flows, the group list with counts, the
 * selected group and the channels visible in it. setChannels and refreshFavoritesFilter rebuild
 * groups before the filtered list, because rebuilding groups can reset the selection that
 * filtering then reads. Favorite status comes from the config manager at each rebuild, so a
 * favorite change appears only after refreshFavoritesFilter.
 */
package online.brivetor.stb.core

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ChannelRepository(private val configManager: ConfigManager) {

    /**
     * Reserved group ids that rebuildGroups always places first and second in the group list.
     */
    companion object {
        const val GROUP_ALL = "__ALL__"
        const val GROUP_FAVORITES = "__FAVORITES__"
    }

    private var allChannels = listOf<ChannelInfo>()

    /**
     * Before setChannels, both reserved entries are present with zero counts.
     */
    private val _groups = MutableStateFlow<List<CategoryEntry>>(listOf(
        CategoryEntry(GROUP_ALL, 0),
        CategoryEntry(GROUP_FAVORITES, 0)
    ))
    val groups: StateFlow<List<CategoryEntry>> = _groups.asStateFlow()

    private val _currentGroup = MutableStateFlow(GROUP_ALL)
    val currentGroup: StateFlow<String> = _currentGroup.asStateFlow()

    private val _filteredChannels = MutableStateFlow<List<ChannelInfo>>(emptyList())
    val filteredChannels: StateFlow<List<ChannelInfo>> = _filteredChannels.asStateFlow()

    private val _totalCount = MutableStateFlow(0)
    val totalCount: StateFlow<Int> = _totalCount.asStateFlow()

    fun setChannels(channels: List<ChannelInfo>) {
        allChannels = channels
        _totalCount.value = channels.size
        rebuildGroups()
        rebuildFilter()
    }

    fun refreshFavoritesFilter() {
        rebuildGroups()
        rebuildFilter()
    }

    /**
     * An unknown id falls back to GROUP_ALL, and selecting the group already current skips
     * refiltering.
     */
    fun setGroupFilter(group: String) {
        val valid = _groups.value.any { it.id == group }
        val target = if (valid) group else GROUP_ALL
        if (_currentGroup.value == target) return
        _currentGroup.value = target
        rebuildFilter()
    }

    fun cycleGroup(delta: Int) {
        val list = _groups.value
        if (list.isEmpty()) return
        val idx = list.indexOfFirst { it.id == _currentGroup.value }.let { if (it < 0) 0 else it }
        // Wraps around in both directions
        val next = (idx + delta + list.size) % list.size
        setGroupFilter(list[next].id)
    }

    private fun rebuildGroups() {
        val counts = mutableMapOf<String, Int>()
        var favCount = 0

        for (ch in allChannels) {
            if (configManager.isFavorite(ch.id)) favCount++
            if (ch.group.isNotEmpty()) {
                counts[ch.group] = (counts[ch.group] ?: 0) + 1
            }
        }

        val list = mutableListOf<CategoryEntry>()
        list.add(CategoryEntry(GROUP_ALL, allChannels.size))
        list.add(CategoryEntry(GROUP_FAVORITES, favCount))
        // mutableMapOf keeps insertion order, so playlist groups follow their first appearance in
        // the channel list.
        counts.forEach { (name, count) -> list.add(CategoryEntry(name, count)) }

        _groups.value = list

        // Resets the selection without refiltering; both callers run rebuildFilter right after.
        if (list.none { it.id == _currentGroup.value }) {
            _currentGroup.value = GROUP_ALL
        }
    }

    private fun rebuildFilter() {
        val group = _currentGroup.value
        val favOnTop = mutableListOf<ChannelInfo>()
        val others = mutableListOf<ChannelInfo>()

        for (ch in allChannels) {
            val isFav = configManager.isFavorite(ch.id)
            // Favorites come first in every view, each part keeping list order; the favorites view
            // drops non-favorites.
            when {
                group == GROUP_FAVORITES -> if (isFav) favOnTop.add(ch)
                group == GROUP_ALL -> if (isFav) favOnTop.add(ch) else others.add(ch)
                ch.group == group -> {
                    if (isFav) favOnTop.add(ch) else others.add(ch)
                }
            }
        }

        _filteredChannels.value = favOnTop + others
    }

    fun findFilteredIndexById(channelId: String): Int {
        val list = _filteredChannels.value
        for (i in list.indices) {
            if (list[i].id == channelId) return i
        }
        // -1 means the channel is not in the current view.
        return -1
    }

    fun getById(channelId: String): ChannelInfo? {
        return allChannels.find { it.id == channelId }
    }

    fun getByNumber(number: Int): ChannelInfo? {
        // With duplicate numbers, the first in list order wins.
        return allChannels.find { it.number == number }
    }

    fun getFirstOrNull(): ChannelInfo? {
        // Falls back to the full list when the view is empty, such as favorites selected with none
        // marked.
        return _filteredChannels.value.firstOrNull() ?: allChannels.firstOrNull()
    }
}
