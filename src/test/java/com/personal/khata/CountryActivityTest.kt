/*
 * Checks the country screen and Countries.load. It tests the order (popular countries first, then
 * the rest by name), the intent a country row starts, and how a countries JSON body is filtered,
 * with a built-in list when the body can't be parsed. Countries keeps a cache, so it is cleared
 * after each test and before each load here.
 */
package com.personal.khata

import android.content.Intent
import android.widget.ScrollView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CountryActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    @After
    fun forgetCountries() {
        // Countries' private field "cache" is set to null through reflection; set gets a null
        // receiver because the field is static.
        Countries::class.java.getDeclaredField("cache").apply { isAccessible = true }.set(null, null)
    }

    private fun home() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * The address must end in the country code as given, in lower case.
     */
    private fun assertOpensBrowse(started: Intent, code: String, name: String) {
        assertEquals(BrowseActivity::class.java.name, started.component!!.className)
        assertEquals("https://iptv-org.github.io/iptv/countries/$code.m3u", started.getStringExtra("url"))
        assertEquals(name, started.getStringExtra("title"))
        assertEquals("remote", started.getStringExtra("mode"))
    }

    @Test
    fun offlineShowsFallbackPopularFirstAndOpensACountry() {
        val home = home()
        click(home.window.decorView, "COUNTRIES")
        val a = Robolectric.buildActivity(CountryActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        // The first ScrollView is the country list; more than 100 views means the rows have been
        // added.
        val list = views(a.window.decorView).filterIsInstance<ScrollView>().first()
        waitUntil { views(list).count() > 100 }
        // Each row holds two texts, flag then name, so the odd positions are the names.
        val names = texts(list).filterIndexed { i, _ -> i % 2 == 1 }
        // The first twelve names must follow Countries.POPULAR in order, and the rest must already
        // be sorted.
        assertEquals(Countries.POPULAR.map { Countries.nameOf(it) }, names.take(12))
        assertEquals("Pakistan", names[0])
        assertEquals(names.drop(12).sorted(), names.drop(12))

        click(list, "Qatar")
        assertOpensBrowse(shadowOf(a).nextStartedActivity, "qa", "Qatar")
        click(home.window.decorView, "India")
        assertOpensBrowse(shadowOf(home).nextStartedActivity, "in", "India")
    }

    private fun load(body: String): List<String> {
        forgetCountries()
        // The body is written under the cache name this test builds from the hash of the countries
        // address, and Countries.load is expected to read it in place of a download.
        File(app.cacheDir, "pl_txt_" + Integer.toHexString(Repo.URL_COUNTRIES_JSON.hashCode())).writeText(body)
        var out: List<String>? = null
        Countries.load(app) { list -> out = list.map { "${it.code} ${it.name}" } }
        waitUntil { out != null }
        return out!!
    }

    @Test
    fun parsesCountriesJsonAndFallsBackWhenItFails() {
        // Expected result: entries with a code of the wrong length, a blank name or no code are
        // dropped, and codes are upper-cased. Pakistan and India come first as popular ones, then
        // Austria and Germany by name.
        val body = """[{"code":"de","name":"Germany"},{"code":"IN","name":"India"},{"code":"XXX","name":"Bad"},
            {"code":"FR","name":""},{"name":"No code"},{"code":"AT","name":"Austria"},{"code":"pk","name":"Pakistan"}]"""
        assertEquals(listOf("PK Pakistan", "IN India", "AT Austria", "DE Germany"), load(body))

        // Text that isn't JSON falls back to the built-in list, which starts with Pakistan and has
        // a fixed count.
        val fallback = load("not json")
        assertEquals("PK Pakistan", fallback[0])
        assertEquals(43, fallback.size)
    }
}
