/*
 * Builds the home dashboard entirely in code inside one vertical scroll view, and rebuilds it from
 * scratch on every resume so that recents, favourites and the playlist count always reflect what
 * Store returns. onCreate creates the scroll view and the `body` container once; build() then
 * clears `body` and appends the top bar, hero cards, category pills, country cards, channel rows,
 * tiles and a note, in on-screen order. Navigation goes to BrowseActivity through intents carrying
 * "title", "url", "mode" and sometimes a "search" flag, or to CountryActivity and PlayerActivity.
 * Channel tiles set Repo.queue before opening the player. The playlist dialogs change Store and
 * then call build() again.
 */
package com.personal.khata

import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextClock
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import coil.Coil
import coil.request.ImageRequest

/**
 * Home dashboard — build from Kotlin with palette from colors.xml (no XML layouts).
 */
class MainActivity : AppCompatActivity() {

    /**
     * The one container that build() empties and refills; section() appends to it directly, so it
     * must be assigned in onCreate before any build runs.
     */
    private lateinit var body: LinearLayout
    /**
     * Read once in onCreate; only the hero card height depends on it.
     */
    private var landscape = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        landscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

        // isFillViewport stretches the child to at least the viewport height, so the background
        // fills the screen even when the content is short.
        val scroll = ScrollView(this).apply {
            setBackgroundColor(V.color(this@MainActivity, R.color.background))
            isFillViewport = true
        }
        body = V.vbox(this).apply { setPadding(0, 0, 0, dp(18)) }
        // Matching width with wrapping height lets the body grow downward and scroll vertically.
        scroll.addView(body, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        setContentView(scroll)
        applySystemBarPadding(scroll)
        // Load the country list; the result is not used here
        Countries.load(this) { }
    }

    override fun onResume() {
        super.onResume()
        // The first build happens here, not in onCreate, because onResume always follows onCreate;
        // rebuilding on every return from another screen picks up new recents, favourites and
        // playlists.
        build()
    }

    private fun dp(v: Int): Int = V.dp(this, v)

    /**
     * These are getters rather than stored values, so the colour is looked up at use time, after
     * the activity has its resources, instead of during construction.
     */
    private val ink: Int get() = V.color(this, R.color.text)
    private val dim: Int get() = V.color(this, R.color.text_dim)

    private fun build() {
        // Clearing first keeps repeated builds from stacking a second copy of the whole dashboard
        // under the first.
        body.removeAllViews()
        body.addView(topBar(), V.lp())

        val hero = V.hbox(this).apply { setPadding(dp(12), dp(4), dp(12), 0) }
        // For example, in landscape each hero card is 150 dp tall, otherwise 128 dp; zero width
        // with weight 1 splits the row equally among the three cards, with 10 dp gaps after the
        // first two.
        val h = dp(if (landscape) 150 else 128)
        hero.addView(bigCard("LIVE TV", "All categories", R.drawable.ic_tv, 0xFFFF7A2F.toInt(), 0xFFE0353F.toInt()) {
            browse("Live TV", Repo.URL_CATEGORY) }, LinearLayout.LayoutParams(0, h, 1f).apply { marginEnd = dp(10) })
        hero.addView(bigCard("SPORTS", "Free sports channels", R.drawable.ic_sports, 0xFF1DB954.toInt(), 0xFF0E7C66.toInt()) {
            browse("Sports", Repo.categoryUrl("sports")) }, LinearLayout.LayoutParams(0, h, 1f).apply { marginEnd = dp(10) })
        hero.addView(bigCard("COUNTRIES", "TV by country", R.drawable.ic_globe, 0xFF3D8BFF.toInt(), 0xFF5B3DF5.toInt()) {
            startActivity(Intent(this, CountryActivity::class.java)) }, LinearLayout.LayoutParams(0, h, 1f))
        body.addView(hero, V.lp())

        section("Categories")
        // Each entry holds the display name, the id passed to Repo.categoryUrl, and the icon; the
        // display name also becomes the BrowseActivity title.
        val cats = listOf(
            Triple("News", "news", R.drawable.ic_news),
            Triple("Religious", "religious", R.drawable.ic_star),
            Triple("Kids", "kids", R.drawable.ic_tv),
            Triple("Movies", "movies", R.drawable.ic_play),
            Triple("Music", "music", R.drawable.ic_list),
            Triple("Entertainment", "entertainment", R.drawable.ic_tv),
            Triple("Documentary", "documentary", R.drawable.ic_globe),
        )
        val catRow = row()
        cats.forEach { (name, id, icon) ->
            catRow.addView(pill(name, icon) { browse(name, Repo.categoryUrl(id)) }, gap())
        }
        // Languages is added after the loop because it opens a fixed URL instead of a categoryUrl
        // result.
        catRow.addView(pill("Languages", R.drawable.ic_chat) { browse("Languages", Repo.URL_LANGUAGE) }, gap())
        body.addView(scrollRow(catRow), V.lp())

        section("Popular countries", "See all") { startActivity(Intent(this, CountryActivity::class.java)) }
        val cRow = row()
        // Each popular country code becomes one card, in list order.
        Countries.POPULAR.forEach { cRow.addView(countryCard(it), gap()) }
        body.addView(scrollRow(cRow), V.lp())

        // This section appears only when there are recents, and the row shows at most the first
        // 15; with 40 recents, entries 0 to 14 are shown, and "All" opens the full list in the
        // local "recent" mode.
        val recents = Store.recents(this)
        if (recents.isNotEmpty()) {
            section("Continue watching", "All") { browseLocal("Recently watched", "recent") }
            body.addView(scrollRow(channelRow(recents.take(15))), V.lp())
        }
        val favs = Store.favorites(this)
        // The heading is always shown, but section() adds the link only when both the text and the
        // handler are non-null, so passing null text hides "All" while the list is empty.
        section("Favourites", if (favs.isEmpty()) null else "All") { browseLocal("Favourites", "favorites") }
        if (favs.isEmpty()) {
            // Shown in place of a channel row, so the section is not left empty.
            val hint = V.text(this, "Kisi bhi channel ko lamba dabayein — wo yahan aa jayega ★", 13f, dim)
            hint.setPadding(dp(18), dp(4), dp(18), dp(4))
            body.addView(hint, V.lp())
        } else body.addView(scrollRow(channelRow(favs.take(15))), V.lp())

        section("More")
        val more = V.hbox(this).apply { setPadding(dp(12), 0, dp(12), 0) }
        more.addView(smallTile("Search", R.drawable.ic_search, 0xFF5FE0D2.toInt()) {
            // This builds the same intent as the top bar's search button: remote mode on the
            // category URL with the search flag set.
            startActivity(Intent(this, BrowseActivity::class.java).putExtra("title", "Search")
                .putExtra("url", Repo.URL_CATEGORY)
                .putExtra("mode", "remote").putExtra("search", true)) }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = dp(8) })
        // The count is read at build time; the add and remove paths call build() again so this
        // label stays current.
        val nLists = Store.playlists(this).size
        more.addView(smallTile(if (nLists > 0) "My playlists ($nLists)" else "My playlists", R.drawable.ic_playlist_add, 0xFFFF6B8B.toInt()) {
            showPlaylists() }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = dp(8) })
        more.addView(smallTile("Refresh", R.drawable.ic_refresh, 0xFFB7C0D8.toInt()) {
            // Only the toast follows Repo.clear; the dashboard is not rebuilt here.
            Repo.clear(this); Toast.makeText(this, "Channel lists will be downloaded again", Toast.LENGTH_SHORT).show() },
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        body.addView(more, V.lp())

        val note = V.text(this, getString(R.string.home_note), 11f, dim)
        note.setPadding(dp(18), dp(18), dp(18), 0)
        note.setIncludeFontPadding(true)
        body.addView(note, V.lp())
    }

    /**
     * The name and tagline column takes all leftover width through weight 1, pushing the clock and
     * the 44 dp search button to the right edge.
     */
    private fun topBar(): View {
        val bar = V.hbox(this).apply { setPadding(dp(18), dp(14), dp(14), dp(12)) }
        val name = V.vbox(this)
        val logo = V.hbox(this)
        logo.addView(V.text(this, "▶ ", 22f, V.color(this, R.color.accent), true))
        logo.addView(V.text(this, getString(R.string.app_name), 23f, ink, true))
        name.addView(logo)
        name.addView(V.text(this, getString(R.string.home_tagline), 12f, dim).also {
            it.setPadding(0, dp(4), 0, 0) })
        bar.addView(name, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))

        val clock = TextClock(this).apply {
            // TextClock picks format12Hour or format24Hour according to the device's 24-hour
            // setting.
            format12Hour = "h:mm a"; format24Hour = "HH:mm"; textSize = 16f; setTextColor(ink)
        }
        bar.addView(clock, V.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { marginEnd = dp(10) })

        val search = ImageView(this).apply {
            setImageResource(R.drawable.ic_search); imageTintList = ColorStateList.valueOf(ink)
            background = V.pressable(this@MainActivity,
                V.round(this@MainActivity, V.color(this@MainActivity, R.color.surface), 22f), 22f)
            setPadding(dp(10), dp(10), dp(10), dp(10))
            contentDescription = "Search"
        }
        V.clickable(search) {
            startActivity(Intent(this, BrowseActivity::class.java).putExtra("title", "Search")
                .putExtra("url", Repo.URL_CATEGORY)
                .putExtra("mode", "remote").putExtra("search", true))
        }
        bar.addView(search, LinearLayout.LayoutParams(dp(44), dp(44)))
        return bar
    }

    /**
     * Layers a gradient card, a large semi-transparent copy of the icon offset 14 dp past the
     * bottom-right corner, and a text column. clipToOutline clips children to the view's outline
     * instead of letting them draw past it.
     */
    private fun bigCard(title: String, sub: String, icon: Int, from: Int, to: Int, click: () -> Unit): View {
        val f = FrameLayout(this).apply {
            background = V.pressable(this@MainActivity, V.gradient(this@MainActivity, from, to, 18f), 18f)
        }
        val ghost = ImageView(this).apply {
            setImageResource(icon); imageTintList = ColorStateList.valueOf(0x33FFFFFF); scaleType = ImageView.ScaleType.FIT_CENTER
        }
        f.addView(ghost, FrameLayout.LayoutParams(dp(86), dp(86), Gravity.END or Gravity.BOTTOM).apply {
            setMargins(0, 0, -dp(14), -dp(14)) })
        val col = V.vbox(this).apply { setPadding(dp(14), dp(14), dp(10), dp(12)) }
        col.addView(ImageView(this).apply {
            setImageResource(icon); imageTintList = ColorStateList.valueOf(Color.WHITE) },
            LinearLayout.LayoutParams(dp(30), dp(30)))
        // This zero-height spacer with weight 1 takes the free height, keeping the icon at the top
        // and pushing the title and subtitle to the bottom.
        col.addView(View(this), LinearLayout.LayoutParams(1, 0, 1f))
        col.addView(V.text(this, title, 16f, Color.WHITE, true).apply { maxLines = 1 })
        col.addView(V.text(this, sub, 11f, 0xDDFFFFFF.toInt()).apply { maxLines = 1; setPadding(0, dp(4), 0, 0) })
        f.addView(col, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        f.clipToOutline = true
        V.clickable(f, click)
        return f
    }

    /**
     * Because it appends straight to `body`, the order of section() calls inside build() is the
     * order of headings on screen.
     */
    private fun section(title: String, action: String? = null, onAction: (() -> Unit)? = null) {
        val r = V.hbox(this).apply { setPadding(dp(18), dp(20), dp(14), dp(8)) }
        r.addView(View(this).apply {
            background = V.round(this@MainActivity, V.color(this@MainActivity, R.color.accent), 2f) },
            LinearLayout.LayoutParams(dp(4), dp(16)).apply { marginEnd = dp(8) })
        r.addView(V.text(this, title, 16f, ink, true), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        if (action != null && onAction != null) {
            val a = V.text(this, "$action  ›", 13f, V.color(this, R.color.accent), true)
            a.setPadding(dp(8), dp(4), dp(4), dp(4))
            V.clickable(a, onAction)
            r.addView(a)
        }
        body.addView(r, V.lp())
    }

    private fun row() = V.hbox(this).apply { setPadding(dp(12), 0, dp(12), 0) }
    /**
     * Returns a new params object for each child, so no two views share and mutate the same
     * margins.
     */
    private fun gap() = V.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { marginEnd = dp(10) }

    private fun scrollRow(inner: View): HorizontalScrollView {
        // The scrollbar is hidden; the row's own 12 dp side padding provides the inset.
        val h = HorizontalScrollView(this).apply { isHorizontalScrollBarEnabled = false; clipToPadding = false }
        h.addView(inner); return h
    }

    private fun pill(name: String, icon: Int, click: () -> Unit): View {
        val p = V.hbox(this).apply {
            background = V.pressable(this@MainActivity, V.round(this@MainActivity, V.color(this@MainActivity, R.color.surface), 22f,
                V.color(this@MainActivity, R.color.outline), 1), 22f)
            setPadding(dp(14), dp(10), dp(16), dp(10))
        }
        p.addView(ImageView(this).apply {
            setImageResource(icon); imageTintList = ColorStateList.valueOf(V.color(this@MainActivity, R.color.accent)) },
            LinearLayout.LayoutParams(dp(18), dp(18)).apply { marginEnd = dp(8) })
        p.addView(V.text(this, name, 14f, ink))
        V.clickable(p, click)
        return p
    }

    /**
     * The name from Countries.nameOf is both displayed, ellipsized to one line in 84 dp, and
     * passed to CountryActivity.open together with the code.
     */
    private fun countryCard(code: String): View {
        val c = V.vbox(this).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            background = V.pressable(this@MainActivity, V.round(this@MainActivity, V.color(this@MainActivity, R.color.surface), 16f,
                V.color(this@MainActivity, R.color.outline), 1), 16f)
            setPadding(dp(8), dp(12), dp(8), dp(10))
        }
        c.addView(V.text(this, V.flag(code), 32f, ink))
        val name = Countries.nameOf(code)
        c.addView(V.text(this, name, 12f, ink).apply {
            maxLines = 1; ellipsize = TextUtils.TruncateAt.END; gravity = Gravity.CENTER
            setPadding(0, dp(8), 0, 0) }, LinearLayout.LayoutParams(dp(84), ViewGroup.LayoutParams.WRAP_CONTENT))
        c.layoutParams = LinearLayout.LayoutParams(dp(100), ViewGroup.LayoutParams.WRAP_CONTENT)
        V.clickable(c) { CountryActivity.open(this, code, name) }
        return c
    }

    /**
     * Each tile captures its index and the whole list it belongs to. Tapping the third favourite,
     * for example, sets Repo.queue to the up to 15 favourites in this row and sends index 2.
     */
    private fun channelRow(list: List<Channel>): LinearLayout {
        val r = row()
        list.forEachIndexed { i, ch ->
            val c = V.vbox(this).apply {
                background = V.pressable(this@MainActivity, V.round(this@MainActivity, V.color(this@MainActivity, R.color.surface), 14f,
                    V.color(this@MainActivity, R.color.outline), 1), 14f)
                setPadding(dp(10), dp(10), dp(10), dp(8))
            }
            // Coil loads the logo asynchronously into this ImageView; the same placeholder
            // drawable is shown while loading, on error, and for null data.
            c.addView(ImageView(this).apply {
                scaleType = ImageView.ScaleType.FIT_CENTER
                // An empty logo address is passed as null so the fallback image is shown
                val request = ImageRequest.Builder(context).data(ch.logo.ifEmpty { null }).target(this)
                    .crossfade(true)
                    .placeholder(R.drawable.ic_logo_placeholder)
                    .error(R.drawable.ic_logo_placeholder)
                    .fallback(R.drawable.ic_logo_placeholder)
                    .build()
                Coil.imageLoader(context).enqueue(request)
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52)))
            c.addView(V.text(this, ch.name, 12f, ink).apply {
                maxLines = 1; ellipsize = TextUtils.TruncateAt.END; gravity = Gravity.CENTER
                setPadding(0, dp(8), 0, 0) }, V.lp())
            V.clickable(c) {
                // This is assigned before startActivity, so the queue is in place by the time the
                // player starts.
                Repo.queue = list
                startActivity(Intent(this, PlayerActivity::class.java).putExtra(PlayerActivity.EXTRA_INDEX, i))
            }
            r.addView(c, LinearLayout.LayoutParams(dp(118), ViewGroup.LayoutParams.WRAP_CONTENT).apply { marginEnd = dp(10) })
        }
        return r
    }

    private fun smallTile(name: String, icon: Int, tint: Int, click: () -> Unit): View {
        val t = V.vbox(this).apply {
            background = V.pressable(this@MainActivity, V.round(this@MainActivity, V.color(this@MainActivity, R.color.surface), 16f,
                V.color(this@MainActivity, R.color.outline), 1), 16f)
            setPadding(dp(14), dp(14), dp(10), dp(14))
        }
        t.addView(ImageView(this).apply { setImageResource(icon); imageTintList = ColorStateList.valueOf(tint) },
            LinearLayout.LayoutParams(dp(26), dp(26)))
        t.addView(V.text(this, name, 13f, ink, true).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END; setPadding(0, dp(10), 0, 0) }, V.lp())
        V.clickable(t, click)
        return t
    }

    /**
     * Remote browsing passes a real URL; browseLocal instead passes an empty url and a mode name
     * such as "recent" or "favorites".
     */
    private fun browse(title: String, url: String) =
        startActivity(Intent(this, BrowseActivity::class.java).putExtra("title", title).putExtra("url", url).putExtra("mode", "remote"))
    private fun browseLocal(title: String, mode: String) =
        startActivity(Intent(this, BrowseActivity::class.java).putExtra("title", title).putExtra("url", "").putExtra("mode", mode))

    /**
     * The labels are the playlist names plus one trailing add entry, so the position equal to
     * lists.size means "add". With 2 playlists, positions 0 and 1 open actions and position 2
     * opens the add dialog.
     */
    private fun showPlaylists() {
        val lists = Store.playlists(this)
        val labels = ArrayList<String>()
        lists.forEach { labels.add(it.first) }
        labels.add("+ Add M3U playlist")
        AlertDialog.Builder(this).setTitle("My playlists")
            .setItems(labels.toTypedArray()) { _, which ->
                if (which == lists.size) showAddPlaylist() else showPlaylistActions(lists[which])
            }
            .setNegativeButton("Close", null).show()
    }

    /**
     * item.first is the playlist name, used as the title; item.second is its URL, which is shown
     * as the message, opened by browse and used as the removal key.
     */
    private fun showPlaylistActions(item: Pair<String, String>) {
        AlertDialog.Builder(this).setTitle(item.first).setMessage(item.second)
            .setPositiveButton("Open") { _, _ -> browse(item.first, item.second) }
            .setNegativeButton("Remove") { _, _ -> Store.removePlaylist(this, item.second); build() }
            .setNeutralButton("Cancel", null).show()
    }

    private fun showAddPlaylist() {
        val pad = dp(20)
        val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(pad, pad / 2, pad, 0) }
        val nameInput = EditText(this).apply { hint = "Name (e.g. My TV)"; inputType = InputType.TYPE_CLASS_TEXT; maxLines = 1 }
        box.addView(nameInput)
        val urlInput = EditText(this).apply {
            hint = "M3U link (http://...)"; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI; maxLines = 1
        }
        box.addView(urlInput)
        AlertDialog.Builder(this).setTitle("Add M3U playlist")
            .setMessage("Apni subscription / provider ka M3U link yahan lagayein.")
            .setView(box)
            .setPositiveButton("Save") { _, _ ->
                val url = urlInput.text.toString().trim(); var name = nameInput.text.toString().trim()
                // On rejection, the dialog still closes, since AlertDialog dismisses after a
                // button click, and nothing is saved.
                if (!(url.startsWith("http://") || url.startsWith("https://"))) {
                    Toast.makeText(this, "The link must start with http:// or https://", Toast.LENGTH_LONG).show()
                    return@setPositiveButton
                }
                // The default name counts existing playlists before adding; with 2 saved it
                // becomes "Playlist 3".
                if (name.isEmpty()) name = "Playlist ${Store.playlists(this).size + 1}"
                // This saves the playlist, rebuilds to refresh the count, and then opens the new
                // playlist in remote browse mode.
                Store.addPlaylist(this, name, url); build(); browse(name, url)
            }.setNegativeButton("Cancel", null).show()
    }
}
