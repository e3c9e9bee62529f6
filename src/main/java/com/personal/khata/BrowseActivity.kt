/*
 * Shows a list of channels in one of three ways, chosen by the intent: a downloaded playlist split
 * into groups, a name search over that playlist, or a stored list of favourites or recently
 * watched channels. Repo.load fills all and groups, and the stored lists fill all in onResume;
 * showChannels then derives shown from them. Both adapters read their size from groups and shown
 * at call time, so replacing a list and notifying is enough to redraw. A tap hands shown to the
 * player through Repo.queue, together with the row's index.
 */
package com.personal.khata

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.core.widget.doAfterTextChanged
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.ImageRequest

/**
 * A playlist's groups and the channels of the chosen one (mode "remote"), a search over all its channels
 * (extra "search"), or the stored favourites ("favorites") and recently watched ("recent").
 */
class BrowseActivity : AppCompatActivity() {

    /**
     * Read from the "mode" extra. Only "remote" downloads, while "favorites" and "recent" are
     * refilled from Store on every onResume.
     */
    private var mode = "remote"
    /**
     * Playlist address handed to Repo.load; an absent extra leaves it empty.
     */
    private var url = ""
    /**
     * Every channel of the playlist or stored list; the search filters this list, not the current
     * group.
     */
    private var all: List<Channel> = emptyList()
    /**
     * Groups in the order their names first appear in the playlist, with a blank group-title
     * collected under "Other".
     */
    private var groups: List<Pair<String, List<Channel>>> = emptyList()
    /**
     * Index into groups of the selected group. Each successful load resets it to 0, and it is read
     * through getOrNull, so an index with no group yields no channels.
     */
    private var group = 0
    // The channels on screen; a tap plays within this list.
    private var shown: List<Channel> = emptyList()

    /**
     * Set in onCreate. showChannels reads search's text and visibility in every mode, so it must
     * not run before onCreate.
     */
    private lateinit var search: EditText
    private lateinit var status: TextView
    private lateinit var progress: View
    private lateinit var retry: View
    /**
     * The size lambdas read groups and shown when called, so reassigning either field and then
     * notifying redraws the list.
     */
    private val groupAdapter = ListAdapter(R.layout.item_group, { groups.size }) { v, i -> bindGroup(v, i) }
    private val channelAdapter = ListAdapter(R.layout.item_channel, { shown.size }) { v, i -> bindChannel(v, i) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_browse)
        mode = intent.getStringExtra("mode") ?: "remote"
        url = intent.getStringExtra("url").orEmpty()
        findViewById<TextView>(R.id.title).text = intent.getStringExtra("title")
        findViewById<View>(R.id.back).setOnClickListener { finish() }
        search = findViewById(R.id.search)
        status = findViewById(R.id.status)
        progress = findViewById(R.id.progress)
        retry = findViewById(R.id.retry)
        // Retry passes force = true, unlike the first load at the end of onCreate.
        retry.setOnClickListener { load(force = true) }

        val groupList = findViewById<RecyclerView>(R.id.groups)
        groupList.layoutManager = LinearLayoutManager(this)
        groupList.adapter = groupAdapter
        findViewById<RecyclerView>(R.id.channels).apply {
            layoutManager = LinearLayoutManager(this@BrowseActivity)
            adapter = channelAdapter
        }
        // Searching and the stored lists show channels alone, without groups.
        if (intent.getBooleanExtra("search", false)) {
            search.visibility = View.VISIBLE
            search.doAfterTextChanged { showChannels() }
        }
        // Must come after the search check above, because it reads search's visibility to hide the
        // group column while searching.
        groupList.isVisible = mode == "remote" && !search.isVisible
        // Only the remote mode downloads; the stored modes are filled by onResume, which runs
        // after onCreate.
        if (mode == "remote") load(force = false)
    }

    override fun onResume() {
        super.onResume()
        // The stored lists are read again, and stars follow what the player changed.
        when (mode) {
            "favorites" -> showStored(Store.favorites(this))
            "recent" -> showStored(Store.recents(this))
            else -> channelAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Shows the spinner and hides any earlier error before asking Repo. The callback either shows
     * the error with the retry button, or replaces all and groups and selects the first group. For
     * channels in News, Sports, News order, groups becomes News with two channels, then Sports
     * with one, and News is shown.
     */
    private fun load(force: Boolean) {
        progress.visibility = View.VISIBLE
        status.visibility = View.GONE
        retry.visibility = View.GONE
        Repo.load(this, url, force) { channels, error ->
            progress.visibility = View.GONE
            if (channels == null) {
                status.text = error
                status.visibility = View.VISIBLE
                retry.visibility = View.VISIBLE
            } else {
                all = channels
                // groupBy keeps first-appearance order, so the group column follows the playlist
                // rather than the alphabet.
                groups = channels.groupBy { it.group.ifEmpty { "Other" } }.toList()
                group = 0
                groupAdapter.notifyDataSetChanged()
                showChannels()
            }
        }
    }

    /**
     * The status line appears only for an empty list, with a text chosen by mode; the list itself
     * is refreshed through showChannels.
     */
    private fun showStored(list: List<Channel>) {
        all = list
        status.text = if (mode == "favorites") "No favourites yet" else "Nothing watched yet"
        status.isVisible = list.isEmpty()
        showChannels()
    }

    /**
     * Search wins over groups: while the search box is visible, the whole of all is filtered,
     * whatever group is selected. A blank query matches every name, since every string contains
     * the empty one. Matching ignores case, so "NEWS" keeps "Alpha News".
     */
    private fun showChannels() {
        val query = search.text.toString().trim()
        shown = when {
            search.isVisible -> all.filter { it.name.contains(query, ignoreCase = true) }
            // getOrNull covers the time before the first load and an empty playlist, both giving
            // an empty list.
            mode == "remote" -> groups.getOrNull(group)?.second.orEmpty()
            else -> all
        }
        channelAdapter.notifyDataSetChanged()
    }

    /**
     * Binds one group row: its name, its channel count and whether it is the selected group.
     */
    private fun bindGroup(v: View, i: Int) {
        val (name, channels) = groups[i]
        v.findViewById<TextView>(R.id.groupName).text = name
        v.findViewById<TextView>(R.id.groupCount).text = channels.size.toString()
        v.isSelected = i == group
        // Every group row rebinds, so the old selection clears and the new one lights.
        v.setOnClickListener {
            group = i
            groupAdapter.notifyDataSetChanged()
            showChannels()
        }
    }

    /**
     * Binds one channel row from shown. The star is asked of Store on each bind, so it follows
     * changes made anywhere.
     */
    private fun bindChannel(v: View, i: Int) {
        val ch = shown[i]
        v.findViewById<TextView>(R.id.channelName).text = ch.name
        v.findViewById<View>(R.id.channelStar).isVisible = Store.isFavorite(this, ch.url)
        // An empty logo address is passed as null so the fallback image is shown.
        val request = ImageRequest.Builder(this).data(ch.logo.ifEmpty { null })
            .target(v.findViewById<ImageView>(R.id.channelLogo))
            .placeholder(R.drawable.ic_logo_placeholder)
            .error(R.drawable.ic_logo_placeholder)
            .fallback(R.drawable.ic_logo_placeholder)
            .build()
        Coil.imageLoader(this).enqueue(request)
        // The whole shown list becomes the player's queue, with i as its position, so the player
        // moves within what this screen shows.
        v.setOnClickListener {
            Repo.queue = shown
            startActivity(Intent(this, PlayerActivity::class.java).putExtra(PlayerActivity.EXTRA_INDEX, i))
        }
        // Long press toggles the favourite. In favourites mode the list is reloaded so a removed
        // channel disappears; elsewhere only this row rebinds to update its star. Returning true
        // consumes the press so no click follows.
        v.setOnLongClickListener {
            val on = Store.toggleFavorite(this, ch)
            Toast.makeText(this, if (on) "Added to favourites" else "Removed from favourites", Toast.LENGTH_SHORT).show()
            if (mode == "favorites") showStored(Store.favorites(this)) else channelAdapter.notifyItemChanged(i)
            true
        }
    }

    /**
     * One adapter serves both lists. It inflates the given layout, keeps no per-row state in its
     * holder, and leaves all binding, including finding the row's views, to the bind lambda.
     */
    private class ListAdapter(
        private val layout: Int,
        private val count: () -> Int,
        private val bind: (View, Int) -> Unit
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false)) {}

        override fun getItemCount() = count()

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = bind(holder.itemView, position)
    }
}
