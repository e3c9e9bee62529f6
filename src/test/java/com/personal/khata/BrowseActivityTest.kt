/*
 * Robolectric tests that reach BrowseActivity as a user would, from the home screen and its
 * dialogs, then check groups, retry, search, favourites and the hand-over to the player. Playlists
 * come from a TestServer serving three channels in two groups, and waitUntil is used wherever a
 * list appears only after a load.
 */
package com.personal.khata

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class BrowseActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Three channels: News holds Alpha and Gamma and Sports holds Beta, so the group column should
     * read News 2, Sports 1.
     */
    private val playlist = """
        #EXTM3U
        #EXTINF:-1 group-title="News",Alpha News
        http://s/alpha
        #EXTINF:-1 group-title="Sports",Beta Sports
        http://s/beta
        #EXTINF:-1 group-title="News",Gamma News
        http://s/gamma
    """.trimIndent()

    /** What the home screen starts when the row with [label] is clicked, then [choose] in its dialogs. */
    private fun fromHome(label: String, vararg choose: (AlertDialog) -> Unit): Intent {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        click(home.window.decorView, label)
        for (step in choose) step(ShadowDialog.getLatestDialog() as AlertDialog)
        // Runs pending main-thread work, so a start posted from a dialog button has happened
        // before the intent is read.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        return shadowOf(home).nextStartedActivity
    }

    /** Opens a saved playlist as "My playlists" › the playlist › Open does. */
    private fun openSaved(url: String): BrowseActivity {
        // The playlist is stored first so home's row reads "My playlists (1)". Then the first list
        // item is chosen, and the positive button of the next dialog opens it.
        Store.addPlaylist(app, "Mine", url)
        val intent = fromHome("My playlists (1)", { it.listView.performItemClick(null, 0, 0) },
            { it.getButton(AlertDialog.BUTTON_POSITIVE).performClick() })
        return Robolectric.buildActivity(BrowseActivity::class.java, intent).setup().get()
    }

    /**
     * Returns the rows the RecyclerView currently holds as children, not items it has not laid
     * out.
     */
    private fun rows(a: BrowseActivity, list: Int): List<View> {
        val rv = a.findViewById<RecyclerView>(list)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    private fun names(a: BrowseActivity) = rows(a, R.id.channels).map { it.findViewById<TextView>(R.id.channelName).text.toString() }

    @Test
    fun showsGroupsWithCountsAndPlaysTheChosenChannel() {
        TestServer().use { server ->
            server.routes["/mine.m3u"] = 200 to playlist
            val a = openSaved(server.url("/mine.m3u"))
            waitUntil { rows(a, R.id.groups).size == 2 }
            assertEquals(listOf("News 2", "Sports 1"), rows(a, R.id.groups).map {
                "${it.findViewById<TextView>(R.id.groupName).text} ${it.findViewById<TextView>(R.id.groupCount).text}" })
            assertEquals(listOf("Alpha News", "Gamma News"), names(a))

            // Picking Sports must swap the channel list to its one channel, whose tap passes index
            // 0 and a queue of exactly the shown list.
            rows(a, R.id.groups)[1].performClick()
            waitUntil { names(a) == listOf("Beta Sports") }
            rows(a, R.id.channels)[0].performClick()
            val started = shadowOf(a).nextStartedActivity
            assertEquals(PlayerActivity::class.java.name, started.component!!.className)
            assertEquals(0, started.getIntExtra("index", -1))
            assertEquals(listOf("Beta Sports"), Repo.queue.map { it.name })
        }
    }

    @Test
    fun serverErrorShowsMessageAndRetryLoadsAgain() {
        // No route is set yet, so the first load fails, and the 404 reply is expected as the
        // status text.
        TestServer().use { server ->
            val a = openSaved(server.url("/later.m3u"))
            val status = a.findViewById<TextView>(R.id.status)
            waitUntil { status.isShown }
            assertEquals("Server replied 404", status.text.toString())

            // With the route added, retry must load both News channels of the first group and hide
            // the error.
            server.routes["/later.m3u"] = 200 to playlist
            a.findViewById<View>(R.id.retry).performClick()
            waitUntil { names(a).size == 2 }
            assertTrue(!status.isShown)
        }
    }

    @Test
    fun searchFiltersAllChannelsByName() {
        TestServer().use { server ->
            server.routes["/all.m3u"] = 200 to playlist
            // The Search row's intent already carries the search flag; the url is added here so
            // the search runs against the test server.
            val intent = fromHome("Search").putExtra("url", server.url("/all.m3u"))
            assertTrue(intent.getBooleanExtra("search", false))
            val a = Robolectric.buildActivity(BrowseActivity::class.java, intent).setup().get()
            waitUntil { names(a).size == 3 }
            // An upper-case query against mixed-case names checks that matching ignores case.
            a.findViewById<EditText>(R.id.search).setText("NEWS")
            waitUntil { names(a) == listOf("Alpha News", "Gamma News") }
        }
    }

    @Test
    fun favouritesListsStoredOnesAndLongPressRemoves() {
        // Stored before the screen opens, so the favourites list filled in onResume holds it,
        // starred.
        val fav = Channel("Delta", "http://s/delta")
        Store.toggleFavorite(app, fav)
        // The "All  ›" row of home is expected to open the favourites list.
        val a = Robolectric.buildActivity(BrowseActivity::class.java, fromHome("All  ›")).setup().get()
        waitUntil { names(a) == listOf("Delta") }
        assertTrue(rows(a, R.id.channels)[0].findViewById<View>(R.id.channelStar).isShown)

        // A long press in favourites mode removes the channel from Store and reloads the list,
        // leaving it empty with the empty-list status.
        rows(a, R.id.channels)[0].performLongClick()
        waitUntil { names(a).isEmpty() }
        assertEquals(emptyList<Channel>(), Store.favorites(app))
        assertEquals("No favourites yet", a.findViewById<TextView>(R.id.status).text.toString())
    }
}
