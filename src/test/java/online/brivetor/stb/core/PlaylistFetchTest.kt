/*
 * Fetches a three-channel playlist over HTTP and from a file URL through M3uParser.fetchAndCache.
 * It checks that each success rewrites the cache file and that a 404 leaves the cache unchanged.
 * It then feeds the channels to ChannelRepository to check its groups, ordering and favourites
 * filter. One ConfigManager supplies both the cache file and the favourites the repository reads.
 */
package online.brivetor.stb.core

import java.io.File
import okhttp3.OkHttpClient
import online.brivetor.stb.core.LocalHttp.url
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlaylistFetchTest {
    @get:Rule val tmp = TemporaryFolder()

    private val m3u = """
        #EXTM3U
        #EXTINF:-1 tvg-id="one" group-title="News",One
        http://s/1.m3u8
        #EXTINF:-1 tvg-id="two" group-title="Sport",Two
        http://s/2.m3u8
        #EXTINF:-1 tvg-id="three" group-title="News",Three
        http://s/3.m3u8
    """.trimIndent()

    @Test
    fun fetchesFromHttpAndFileCachesAndGroups() {
        // Only /list.m3u exists, so any other path, such as /gone.m3u below, gets a 404.
        val server = LocalHttp.serve { if (it == "/list.m3u") m3u.toByteArray() else null }
        try {
            val config = ConfigManager(File(tmp.root, "config"), File(tmp.root, "data"))
            val client = OkHttpClient()
            val http = M3uParser.fetchAndCache(client, server.url("/list.m3u"), config.cachedM3uFile)
            assertTrue(http.success)
            assertEquals(listOf("one", "two", "three"), http.channels.map { it.id })
            assertEquals(m3u, config.cachedM3uFile.readText())
            // A failed fetch keeps the cache.
            assertFalse(M3uParser.fetchAndCache(client, server.url("/gone.m3u"), config.cachedM3uFile).success)
            assertEquals(m3u, config.cachedM3uFile.readText())

            val local = tmp.newFile("local.m3u").apply { writeText(m3u.replace("One", "Eins")) }
            val file = M3uParser.fetchAndCache(client, "file://${local.absolutePath}", config.cachedM3uFile)
            assertEquals("Eins", file.channels.first().name)
            assertEquals(local.readText(), config.cachedM3uFile.readText())

            // Categories with counts, favourites first and as their own category.
            config.toggleFavorite("three")
            val repo = ChannelRepository(config).apply { setChannels(file.channels) }
            // Expected order: the all group with every channel, then favourites, then the playlist
            // groups with their counts. News holds One and Three, and Sport holds Two.
            assertEquals(
                listOf(ChannelRepository.GROUP_ALL to 3, ChannelRepository.GROUP_FAVORITES to 1, "News" to 2, "Sport" to 1),
                repo.groups.value.map { it.id to it.channelCount },
            )
            // Unfiltered, the favourite three moves to the front and the rest keep playlist order.
            assertEquals(listOf("three", "one", "two"), repo.filteredChannels.value.map { it.id })
            repo.setGroupFilter(ChannelRepository.GROUP_FAVORITES)
            assertEquals(listOf("three"), repo.filteredChannels.value.map { it.id })
        } finally {
            server.stop(0)
        }
    }
}
