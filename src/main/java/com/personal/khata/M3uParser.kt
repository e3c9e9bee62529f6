/*
 * Turns M3U text into Channel objects. parse walks the lines once, keeping the latest #EXTINF line
 * and any user agent or referrer options after it, and the next plain line becomes that entry's
 * url. channel then splits the #EXTINF line into its quoted attributes and the display name.
 */
package com.personal.khata

import java.io.BufferedReader

/** Reads an M3U playlist as the iptv-org lists write it. */
object M3uParser {

    /**
     * A key of word characters or hyphens, then a double-quoted value with no quote inside; the
     * value may be empty.
     */
    private val ATTRIBUTE = Regex("""([\w-]+)="([^"]*)"""")

    fun parse(reader: BufferedReader): List<Channel> {
        val out = ArrayList<Channel>()
        // The #EXTINF line waiting for its url, and the #EXTVLCOPT options seen since it.
        var info: String? = null
        var userAgent = ""
        var referrer = ""
        // An entry is emitted only when a url line follows a pending #EXTINF. A url with none
        // pending is dropped, and a new #EXTINF replaces an unfinished one along with its options.
        reader.forEachLine { raw ->
            val line = raw.trim()
            when {
                line.isEmpty() -> {}
                line.startsWith("#EXTINF", ignoreCase = true) -> {
                    info = line; userAgent = ""; referrer = ""
                }
                // Everything after the first '=' is the value, so a user agent that itself
                // contains '=' stays whole.
                line.startsWith("#EXTVLCOPT:http-user-agent=", ignoreCase = true) -> userAgent = line.substringAfter('=')
                line.startsWith("#EXTVLCOPT:http-referrer=", ignoreCase = true) -> referrer = line.substringAfter('=')
                line.startsWith("#") -> {}
                else -> info?.let {
                    out.add(channel(it, line, userAgent, referrer))
                    info = null
                }
            }
        }
        return out
    }

    /**
     * Attributes are read only before the name's comma; when no such comma exists, the whole line
     * is searched and the name is empty. Keys are lowercased, and a #EXTVLCOPT option beats the
     * matching attribute.
     */
    private fun channel(info: String, url: String, userAgent: String, referrer: String): Channel {
        // The name follows the first comma outside the quoted attribute values.
        var quoted = false
        var comma = -1
        for (i in info.indices) {
            if (info[i] == '"') quoted = !quoted
            else if (info[i] == ',' && !quoted) { comma = i; break }
        }
        val attributes = ATTRIBUTE.findAll(if (comma < 0) info else info.substring(0, comma))
            .associate { it.groupValues[1].lowercase() to it.groupValues[2] }
        return Channel(
            name = if (comma < 0) "" else info.substring(comma + 1).trim(),
            url = url,
            logo = attributes["tvg-logo"].orEmpty(),
            group = attributes["group-title"].orEmpty(),
            userAgent = userAgent.ifEmpty { attributes["http-user-agent"].orEmpty() },
            referrer = referrer.ifEmpty { attributes["http-referrer"].orEmpty() }
        )
    }
}
