/*
 * Robolectric tests of PlayerActivity, started as a channel list starts it: Repo.queue holds the
 * list and the intent holds the index. They check the title, the recorded recent and last played
 * channel, and the request headers the stream is fetched with. They also check wrapping at the end
 * of the queue and the retry before the error panel.
 */
package com.personal.khata

import android.content.Intent
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    /** Starts the player as a channel list does: the list as Repo.queue, and the index in it. */
    private fun play(queue: List<Channel>, index: Int): PlayerActivity {
        // The queue is set before the activity is built; the intent carries only the index.
        Repo.queue = queue
        val intent = Intent(app, PlayerActivity::class.java).putExtra(PlayerActivity.EXTRA_INDEX, index)
        return Robolectric.buildActivity(PlayerActivity::class.java, intent).setup().get()
    }

    private fun title(a: PlayerActivity) = a.findViewById<TextView>(R.id.playerTitle).text.toString()

    @Test
    fun playsTheChannelAtIndexWithItsHeadersAndRecordsIt() {
        TestServer().use { server ->
            val two = Channel("Two", server.url("/two.ts"), group = "News", userAgent = "TestAgent/2", referrer = "http://ref.test/")
            val a = play(listOf(Channel("One", server.url("/one.ts")), two), 1)
            // The title is the 1-based position, then the name, so index 1 shows "2. Two"; the
            // subtitle is the group.
            assertEquals("2. Two", title(a))
            assertEquals("News", a.findViewById<TextView>(R.id.playerSubtitle).text.toString())
            assertEquals(two, Store.recents(app).first())
            assertEquals(two, Repo.lastPlayed)

            // The stream request is awaited on the test server, whose recorded headers must carry
            // the channel's user agent and referrer.
            waitUntil { server.hits("/two.ts") > 0 }
            val headers = server.requests.first { it.first == "/two.ts" }.second
            assertEquals("TestAgent/2", headers.getFirst("User-Agent"))
            assertEquals("http://ref.test/", headers.getFirst("Referer"))
        }
    }

    @Test
    fun nextFromTheLastChannelWrapsToTheFirst() {
        TestServer().use { server ->
            val a = play(listOf(Channel("One", server.url("/one.ts")), Channel("Two", server.url("/two.ts"))), 1)
            // Next from the last of two channels goes back to the first, and a channel without a
            // user agent is fetched with Repo.DEFAULT_UA.
            a.findViewById<View>(R.id.next).performClick()
            assertEquals("1. One", title(a))
            waitUntil { server.hits("/one.ts") > 0 }
            assertEquals(Repo.DEFAULT_UA, server.requests.first { it.first == "/one.ts" }.second.getFirst("User-Agent"))
        }
    }

    @Test
    fun aFailingStreamIsRetriedOnceAsHlsThenShowsTheErrorPanel() {
        TestServer().use { server ->
            server.routes["/bad"] = 200 to "not a stream"
            server.routes["/bad.m3u8"] = 200 to "not a playlist"
            val a = play(listOf(Channel("Bad", server.url("/bad")), Channel("Bad HLS", server.url("/bad.m3u8"))), 0)
            val panel = a.findViewById<View>(R.id.errorPanel)
            waitUntil { panel.isShown }
            // A url not ending in .m3u8 is requested twice, the second try as HLS, before the
            // panel shows.
            assertEquals(2, server.hits("/bad"))

            // The panel's next button moves to the second channel and hides the panel until that
            // channel fails too.
            a.findViewById<View>(R.id.errorNext).performClick()
            assertEquals("2. Bad HLS", title(a))
            assertFalse(panel.isShown)
            // An .m3u8 url is not retried.
            waitUntil { panel.isShown }
            assertEquals(1, server.hits("/bad.m3u8"))
        }
    }
}
