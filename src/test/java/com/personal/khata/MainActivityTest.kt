/*
 * Robolectric tests of the home screen: the sections and labels it shows, rows built from stored
 * recents and favourites, the dialogs that add a playlist, and Refresh clearing the playlist
 * caches. The screen is built from whatever Store holds when home() runs, so each test writes its
 * Store state first.
 */
package com.personal.khata

import android.content.DialogInterface
import android.os.Looper
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Two channels in different groups, one stored as recent and one as favourite.
     */
    private val news = Channel("News One", "http://s/news", group = "News")
    private val film = Channel("Film Two", "http://s/film", group = "Movies")

    private fun home() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun showsSectionsAndHintWithoutRecents() {
        val shown = texts(home().window.decorView)
        for (t in listOf("LIVE TV", "SPORTS", "COUNTRIES", "Categories", "News", "Documentary", "Languages",
                "Popular countries", "Favourites", "More", "Search", "My playlists", "Refresh")) {
            assertTrue(t, t in shown)
        }
        for (code in Countries.POPULAR) assertTrue(code, Countries.nameOf(code) in shown)
        // Without any recent channel, the "Continue watching" row is absent and a hint starting
        // "Kisi bhi channel" shows instead.
        assertFalse("Continue watching" in shown)
        assertTrue(shown.any { it.startsWith("Kisi bhi channel") })
    }

    @Test
    fun storedRecentAndFavouriteShowInTheirRows() {
        Store.addRecent(app, news)
        Store.toggleFavorite(app, film)
        val activity = home()
        val shown = texts(activity.window.decorView)
        assertTrue("Continue watching" in shown)
        assertTrue("News One" in shown && "Film Two" in shown)
        assertFalse(shown.any { it.startsWith("Kisi bhi channel") })

        // Clicking a favourite makes it the whole queue, at index 0.
        click(activity.window.decorView, "Film Two")
        assertEquals(listOf(film), Repo.queue)
        assertEquals(0, shadowOf(activity).nextStartedActivity.getIntExtra("index", -1))
    }

    private fun addPlaylist(name: String, url: String) {
        val activity = home()
        // Once a playlist exists, the home row's label carries the count, so the helper picks the
        // text to click from Store.
        click(activity.window.decorView, if (Store.playlists(app).isEmpty()) "My playlists" else "My playlists (${Store.playlists(app).size})")
        val lists = ShadowDialog.getLatestDialog() as AlertDialog
        // The last item of the list dialog is taken as the add entry; the next dialog's two
        // EditTexts are name, then url.
        lists.listView.performItemClick(null, lists.listView.adapter.count - 1, 0)
        val add = ShadowDialog.getLatestDialog() as AlertDialog
        val (nameInput, urlInput) = views(add.window!!.decorView).filterIsInstance<EditText>().toList()
        nameInput.setText(name)
        urlInput.setText(url)
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun addingAPlaylistRefusesLinksWithoutHttpAndNamesBlankOnes() {
        // An ftp link must not be stored, and a blank name becomes "Playlist 1".
        addPlaylist("Mine", "ftp://host/list.m3u")
        assertTrue(Store.playlists(app).isEmpty())

        addPlaylist("", "https://host/list.m3u")
        assertEquals(listOf("Playlist 1" to "https://host/list.m3u"), Store.playlists(app))
        assertTrue("My playlists (1)" in texts(home().window.decorView))
    }

    @Test
    fun refreshEmptiesRepoCaches() {
        TestServer().use { server ->
            server.routes["/list.m3u"] = 200 to "#EXTINF:-1,A\nhttp://s/a\n"
            val url = server.url("/list.m3u")
            var loaded = false
            // A first load must leave files beginning "pl_" in the cache folder.
            Repo.load(app, url, false) { _, _ -> loaded = true }
            waitUntil { loaded }
            assertTrue(app.cacheDir.listFiles()!!.any { it.name.startsWith("pl_") })

            // Refresh must remove them. The next load must not answer within the same call, and
            // the server must see a second request.
            click(home().window.decorView, "Refresh")
            waitUntil { app.cacheDir.listFiles()!!.none { it.name.startsWith("pl_") } }
            // A memory hit would answer at once; after Refresh the list is downloaded again.
            loaded = false
            Repo.load(app, url, false) { _, _ -> loaded = true }
            assertFalse(loaded)
            waitUntil { loaded }
            assertEquals(2, server.hits("/list.m3u"))
        }
    }
}
