/*
 * Checks that Store keeps recents, favourites and playlists in the expected order and size. It
 * also checks that Repo falls back on its saved copy and throws away empty downloads. Store
 * results are read back right after each call, but Repo.load answers through a callback, so the
 * load helper waits with waitUntil, which advances the Robolectric main looper. Repo tests use a
 * local TestServer whose routes change between loads.
 */
package com.personal.khata

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StoreAndRepoTest {

    private val app = RuntimeEnvironment.getApplication()
    private fun ch(i: Int) = Channel("C$i", "http://s/$i")

    @Test
    fun recentsMoveReplayedToTopAndKeepForty() {
        // 45 adds keep only the newest 40, C45 down to C6, so C5 drops out; replaying C30 then
        // moves it to the front rather than adding a second copy.
        for (i in 1..45) Store.addRecent(app, ch(i))
        Store.addRecent(app, ch(30))
        val recents = Store.recents(app)
        assertEquals(40, recents.size)
        assertEquals(listOf(ch(30), ch(45), ch(44)), recents.take(3))
        assertEquals(1, recents.count { it == ch(30) })
        assertFalse(ch(5) in recents)
    }

    @Test
    fun favouritesToggleNewestFirstAndPlaylistsReplaceBySameUrl() {
        assertTrue(Store.toggleFavorite(app, ch(1)))
        assertTrue(Store.toggleFavorite(app, ch(2)))
        assertEquals(listOf(ch(2), ch(1)), Store.favorites(app))
        assertFalse(Store.toggleFavorite(app, ch(2)))
        assertFalse(Store.isFavorite(app, ch(2).url))
        assertTrue(Store.isFavorite(app, ch(1).url))

        Store.addPlaylist(app, "A", "http://a")
        Store.addPlaylist(app, "B", "http://b")
        // This has the same URL as A, so the old entry goes and A2 lands after B: playlists run
        // oldest first, unlike favourites.
        Store.addPlaylist(app, "A2", "http://a")
        assertEquals(listOf("B" to "http://b", "A2" to "http://a"), Store.playlists(app))
        Store.removePlaylist(app, "http://b")
        assertEquals(listOf("A2" to "http://a"), Store.playlists(app))
    }

    private fun load(url: String, force: Boolean): Pair<List<Channel>?, String?> {
        var out: Pair<List<Channel>?, String?>? = null
        // The callback can fire later on the main looper, so out stays null until waitUntil has
        // idled it.
        Repo.load(app, url, force) { list, error -> out = list to error }
        waitUntil { out != null }
        return out!!
    }

    @Test
    fun repoFallsBackOnItsCopyAndReportsEmptyPlaylists() {
        TestServer().use { server ->
            val url = server.url("/list.m3u")
            server.routes["/list.m3u"] = 200 to "#EXTINF:-1,A\nhttp://s/a\n"
            assertEquals(listOf("A"), load(url, false).first!!.map { it.name })
            // The server fails now: a forced load parses the copy on disk, with no error.
            server.routes.remove("/list.m3u")
            // With the route gone the server answers 404, yet the forced load still returns the
            // disk copy's channels and no error.
            assertEquals(listOf("A") to null, load(url, true).let { (l, e) -> l!!.map { it.name } to e })

            server.routes["/empty.m3u"] = 200 to "#EXTM3U\n"
            assertEquals(null to "No channels found in this playlist", load(server.url("/empty.m3u"), false))
            // The useless copy was dropped, so the next load downloads again.
            load(server.url("/empty.m3u"), false)
            assertEquals(2, server.hits("/empty.m3u"))
        }
    }
}
