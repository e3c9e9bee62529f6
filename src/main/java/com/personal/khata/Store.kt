/*
 * Keeps favorites, recently watched channels and saved playlists as JSON arrays in one private
 * SharedPreferences file, each under its own key. Every read parses the stored string again, and
 * every change reads the whole list, edits it and writes all of it back. Favorite lookups use an
 * in-memory URL set that is built on first use and cleared by toggleFavorite. A missing key gives
 * an empty list, and a malformed value gives whatever entries were parsed before the error.
 */
package com.personal.khata

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** Simple on-device storage for favorites, recently watched and saved playlists. */
object Store {

    private const val KEY_FAV = "favorites"
    private const val KEY_RECENT = "recent"
    private const val KEY_LISTS = "playlists"
    private const val MAX_RECENT = 40

    private fun prefs(c: Context) =
        c.applicationContext.getSharedPreferences("tv_store", Context.MODE_PRIVATE)

    // Cached set of favorite URLs so lookups don't re-parse the whole list from
    // SharedPreferences every time; dropped whenever the favorites change.
    private var favUrls: HashSet<String>? = null

    private fun readChannels(c: Context, key: String): MutableList<Channel> {
        val out = ArrayList<Channel>()
        try {
            val arr = JSONArray(prefs(c).getString(key, "[]") ?: "[]")
            for (i in 0 until arr.length()) {
                val ch = Channel.fromJson(arr.getJSONObject(i))
                // Entries without a URL are skipped because the URL is the identity that
                // favorites, recents and de-duplication match on.
                if (ch.url.isNotEmpty()) out.add(ch)
            }
        } catch (_: Exception) {
        }
        return out
    }

    private fun writeChannels(c: Context, key: String, list: List<Channel>) {
        val arr = JSONArray()
        for (ch in list) arr.put(ch.toJson())
        // apply() updates the in-memory preferences at once and writes to disk later, so an
        // immediate read sees the new list.
        prefs(c).edit().putString(key, arr.toString()).apply()
    }

    // -------- Favorites --------
    fun favorites(c: Context): List<Channel> = readChannels(c, KEY_FAV)

    fun isFavorite(c: Context, url: String): Boolean {
        // The set is filled from the stored favorites the first time it is needed, then reused
        // until toggleFavorite clears it.
        val set = favUrls ?: HashSet<String>().also { s ->
            readChannels(c, KEY_FAV).forEach { s.add(it.url) }
            favUrls = s
        }
        return url in set
    }

    /** Toggle favorite. Returns true if now favorite, false if removed. */
    fun toggleFavorite(c: Context, ch: Channel): Boolean {
        val list = readChannels(c, KEY_FAV)
        // Only the URL is compared, so the same URL with a different name still counts as already
        // favorited.
        val idx = list.indexOfFirst { it.url == ch.url }
        return if (idx >= 0) {
            list.removeAt(idx)
            writeChannels(c, KEY_FAV, list)
            favUrls = null                              // invalidate cache
            false
        } else {
            // New favorites go to the front, so favorites() lists them newest first.
            list.add(0, ch)
            writeChannels(c, KEY_FAV, list)
            favUrls = null                              // invalidate cache
            true
        }
    }

    // -------- Recently watched --------
    fun recents(c: Context): List<Channel> = readChannels(c, KEY_RECENT)

    fun addRecent(c: Context, ch: Channel) {
        val list = readChannels(c, KEY_RECENT)
        // Removing the old entry before inserting at index 0 moves a replayed channel to the top.
        // With 40 entries and a new channel, the list grows to 41 and the oldest is dropped.
        list.removeAll { it.url == ch.url }
        list.add(0, ch)
        while (list.size > MAX_RECENT) list.removeAt(list.size - 1)
        writeChannels(c, KEY_RECENT, list)
    }

    // -------- Saved custom playlists (name -> url) --------
    fun playlists(c: Context): List<Pair<String, String>> {
        val out = ArrayList<Pair<String, String>>()
        try {
            val arr = JSONArray(prefs(c).getString(KEY_LISTS, "[]") ?: "[]")
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                // optString returns an empty string for a missing field, so a partial entry still
                // becomes a pair.
                out.add(o.optString("name") to o.optString("url"))
            }
        } catch (_: Exception) {
        }
        return out
    }

    private fun writePlaylists(c: Context, list: List<Pair<String, String>>) {
        val arr = JSONArray()
        for (p in list) arr.put(JSONObject().put("name", p.first).put("url", p.second))
        prefs(c).edit().putString(KEY_LISTS, arr.toString()).apply()
    }

    fun addPlaylist(c: Context, name: String, url: String) {
        val list = playlists(c).toMutableList()
        // The URL is the key, so re-adding a URL under a new name replaces the old entry and moves
        // it to the end.
        list.removeAll { it.second == url }
        list.add(name to url)
        writePlaylists(c, list)
    }

    fun removePlaylist(c: Context, url: String) {
        val list = playlists(c).toMutableList()
        list.removeAll { it.second == url }
        writePlaylists(c, list)
    }
}
