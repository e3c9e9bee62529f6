package com.personal.khata

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.Executors

/** Loads and caches the public iptv-org M3U playlists, off the main thread. */
object Repo {

    const val URL_COUNTRIES_JSON = "https://iptv-org.github.io/api/countries.json"
    const val URL_COUNTRY = "https://iptv-org.github.io/iptv/index.country.m3u"
    const val URL_CATEGORY = "https://iptv-org.github.io/iptv/index.category.m3u"
    const val URL_LANGUAGE = "https://iptv-org.github.io/iptv/index.language.m3u"
    private const val BASE = "https://iptv-org.github.io/iptv/"

    /** Default country playlist URL for a given country code (e.g. "GB" -> gb.m3u). */
    fun countryUrl(code: String) = BASE + "countries/" + code.lowercase(Locale.ROOT) + ".m3u"

    /** Default category playlist URL for a given category id (e.g. "news" -> news.m3u). */
    fun categoryUrl(id: String) = BASE + "categories/" + id + ".m3u"

    // In-memory cache for the current session.
    private val memory = HashMap<String, List<Channel>>()

    /**
     * One worker thread runs every download, parse and cache deletion in order, so clear() never
     * deletes a file while a queued download is still writing it.
     */
    private val io = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())

    /**
     * 12 h = 43,200,000 ms; the age is measured from the file's last-modified time.
     */
    private const val MAX_AGE_MS = 12L * 60 * 60 * 1000          // treat disk cache as fresh for 12h
    const val DEFAULT_UA = "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 " +
            "(KHTML, like Gecko) Chrome/124.0 Mobile Safari/537.36"

    /**
     * Fetch + parse [url]. Uses the memory cache first (unless [force]), then a fresh
     * disk cache, and only goes to the network otherwise. A memory hit calls [done]
     * right away on the calling thread; otherwise [done] runs on the main thread.
     */
    fun load(
        ctx: Context,
        url: String,
        force: Boolean,
        done: (channels: List<Channel>?, error: String?) -> Unit
    ) {
        val app = ctx.applicationContext
        if (!force) {
            // A memory hit returns before any disk or network work, and done runs on the caller's
            // thread.
            synchronized(memory) { memory[url] }?.let { done(it, null); return }
        }
        io.execute {
            var ok: List<Channel>? = null
            var err: String? = null
            try {
                val disk = cacheFile(app, url)
                // An empty file never counts as fresh, so a zero-length cache always triggers a
                // download.
                val fresh = disk.exists() && disk.length() > 0 &&
                        System.currentTimeMillis() - disk.lastModified() < MAX_AGE_MS
                if (force || !fresh) {
                    try {
                        download(url, disk)
                    } catch (e: Exception) {
                        // If the download fails and a non-empty copy exists, the stale copy is
                        // parsed without any error, even when force is set.
                        if (!disk.exists() || disk.length() == 0L) throw e   // no cache to fall back on
                    }
                }
                val channels = BufferedReader(InputStreamReader(disk.inputStream(), Charsets.UTF_8))
                    .use { M3uParser.parse(it) }
                if (channels.isEmpty()) {
                    // Deleting the file means the next load downloads again instead of reparsing
                    // the same empty playlist from disk.
                    disk.delete()                       // don't keep a useless cache entry
                    err = "No channels found in this playlist"
                } else {
                    synchronized(memory) { memory[url] = channels }
                    ok = channels
                }
            } catch (e: Exception) {
                // Exceptions without a message are reported by their class name, so err is never
                // null on failure.
                err = e.message ?: e.javaClass.simpleName
            }
            main.post { done(ok, err) }
        }
    }

    /** Fetch the raw text of a small remote file (e.g. the countries.json list), disk-cached. */
    fun loadText(ctx: Context, url: String, done: (String?) -> Unit) {
        val app = ctx.applicationContext
        io.execute {
            var out: String? = null
            try {
                // The "pl_" prefix makes clear() delete this file too.
                val disk = File(app.cacheDir, "pl_txt_" + Integer.toHexString(url.hashCode()))
                val fresh = disk.exists() && disk.length() > 0 &&
                        System.currentTimeMillis() - disk.lastModified() < 7L * 24 * 60 * 60 * 1000
                if (!fresh) {
                    try {
                        download(url, disk)
                    } catch (e: Exception) {
                        // Unlike load, any existing file is used here, even an empty one.
                        if (!disk.exists()) throw e
                    }
                }
                out = disk.readText()
            } catch (e: Exception) {
                // Any failure, including a failed read, is reported to done as null.
                out = null
            }
            main.post { done(out) }
        }
    }

    /** Drop the memory cache and all downloaded playlists (frees storage). */
    fun clear(ctx: Context) {
        val app = ctx.applicationContext
        synchronized(memory) { memory.clear() }
        io.execute {
            // This matches the ".m3u" caches, the "pl_txt_" files and leftover ".tmp" files.
            app.cacheDir.listFiles()?.forEach { if (it.name.startsWith("pl_")) it.delete() }
        }
    }

    /**
     * URLs with the same hashCode share one cache file.
     */
    private fun cacheFile(app: Context, url: String) =
        File(app.cacheDir, "pl_" + Integer.toHexString(url.hashCode()) + ".m3u")

    private fun download(url: String, target: File) {
        // The body goes to a temp file first, so a failed or partial download never overwrites the
        // existing cache that load falls back on.
        val tmp = File(target.parentFile, target.name + ".tmp")
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 15_000
            conn.readTimeout = 30_000
            conn.instanceFollowRedirects = true
            conn.setRequestProperty("User-Agent", DEFAULT_UA)
            val code = conn.responseCode
            // A non-2xx reply throws before anything is written, so the target file is left
            // untouched.
            if (code !in 200..299) throw IllegalStateException("Server replied $code")
            conn.inputStream.use { input ->
                tmp.outputStream().use { output -> input.copyTo(output) }
            }
        } finally {
            conn.disconnect()
        }
        if (tmp.length() == 0L) {
            tmp.delete()
            throw IllegalStateException("Empty playlist")
        }
        // The old file is deleted first because renameTo may fail when the destination already
        // exists.
        if (target.exists()) target.delete()
        if (!tmp.renameTo(target)) {
            // If rename still fails, copying the temp file over the target keeps the result the
            // same.
            tmp.copyTo(target, overwrite = true)
            tmp.delete()
        }
    }

    // -------- Now playing --------
    /** Channels queued for playback. */
    @Volatile var queue: List<Channel> = emptyList()

    /** The channel most recently played. */
    @Volatile var lastPlayed: Channel? = null
}
