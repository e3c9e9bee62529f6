/*
 * Holds a channel's stream URL, name and optional metadata, and converts it to and from a JSON
 * object with short keys.
 */
package com.personal.khata

import org.json.JSONObject

data class Channel(
    val name: String,
    val url: String,
    val logo: String = "",
    val group: String = "",
    val userAgent: String = "",
    val referrer: String = ""
) {
    fun toJson(): JSONObject = JSONObject()
        .put("n", name).put("u", url).put("l", logo).put("g", group)
        .put("a", userAgent).put("r", referrer)

    companion object {
        // Missing keys read back as empty strings, so partial objects still build a Channel.
        fun fromJson(o: JSONObject) = Channel(
            o.optString("n"), o.optString("u"), o.optString("l"),
            o.optString("g"), o.optString("a"), o.optString("r")
        )
    }
}
