/*
 * Supplies the country list, which comes from JSON text fetched through Repo.loadText and is
 * handed back through a callback. load parses and filters the entries, and falls back to a
 * built-in table when nothing usable arrives. It then puts the popular codes first. nameOf reads
 * the cached list first, then the built-in table.
 */
package com.personal.khata

import android.content.Context
import org.json.JSONArray
import java.util.Locale

object Countries {
    class Country(val code: String, val name: String) { val flag get() = V.flag(code) }

    /**
     * Sort priority: a code found here sorts by its position in this list, ahead of all other
     * countries.
     */
    val POPULAR = listOf("PK","IN","GB","US","AE","SA","BD","TR","AF","QA","CA","AU")

    /**
     * Stays null until a fetch returns a body, so nameOf falls back to FALLBACK until then.
     */
    @Volatile private var cache: List<Country>? = null

    fun load(context: Context, done: (List<Country>) -> Unit) {
        // A cached list is handed back at once without another fetch.
        cache?.let { done(it); return }
        Repo.loadText(context, Repo.URL_COUNTRIES_JSON) { body ->
            val list = ArrayList<Country>()
            if (body != null) {
                try {
                    val arr = JSONArray(body)
                    for (i in 0 until arr.length()) {
                        val obj = arr.getJSONObject(i)
                        val code = obj.optString("code"); val name = obj.optString("name")
                        // Entries need a two-letter code and a non-empty name, and codes are
                        // uppercased, so "pk" becomes "PK".
                        if (code.length == 2 && name.isNotEmpty()) list.add(Country(code.uppercase(Locale.ROOT), name))
                    }
                } catch (_: Exception) { list.clear() }
            }
            // Fallback so the list is never empty
            if (list.isEmpty()) for ((code, name) in FALLBACK) list.add(Country(code, name))
            // Example: PK gets key 0 and AU gets key 11, while Egypt and Algeria both get
            // MAX_VALUE and tie, then sort by name, so Algeria comes first.
            val finalList = list.sortedWith(compareBy({ val index = POPULAR.indexOf(it.code); if (index < 0) Int.MAX_VALUE else index }, { it.name }))
            // A non-null body caches the result even when it fell back to FALLBACK, while a null
            // body leaves the cache empty so the next load fetches again.
            if (body != null) cache = finalList
            done(finalList)
        }
    }

    /**
     * Unknown codes return themselves, so "XX" gives "XX".
     */
    fun nameOf(code: String): String =
        cache?.firstOrNull { it.code == code }?.name ?: FALLBACK.firstOrNull { it.first == code }?.second ?: code

    private val FALLBACK = listOf(
        "PK" to "Pakistan","IN" to "India","GB" to "United Kingdom","US" to "United States",
        "AE" to "United Arab Emirates","SA" to "Saudi Arabia","BD" to "Bangladesh","TR" to "Turkey",
        "AF" to "Afghanistan","QA" to "Qatar","CA" to "Canada","AU" to "Australia","EG" to "Egypt",
        "IR" to "Iran","IQ" to "Iraq","KW" to "Kuwait","OM" to "Oman","MY" to "Malaysia",
        "ID" to "Indonesia","DE" to "Germany","FR" to "France","IT" to "Italy","ES" to "Spain",
        "NL" to "Netherlands","CN" to "China","JP" to "Japan","KR" to "South Korea","RU" to "Russia",
        "BR" to "Brazil","MX" to "Mexico","AR" to "Argentina","NG" to "Nigeria","ZA" to "South Africa",
        "LK" to "Sri Lanka","NP" to "Nepal","MA" to "Morocco","DZ" to "Algeria","JO" to "Jordan",
        "LB" to "Lebanon","SY" to "Syria","PS" to "Palestine","AZ" to "Azerbaijan","UZ" to "Uzbekistan"
    )
}
