/*
 * Builds the country screen in code: a bar with a back button and a title, over a scrolling column
 * that Countries.load fills with one row per country, in the order it delivers them. Each row
 * shows the flag text, then the name. A tap opens BrowseActivity in remote mode for that country
 * through open.
 */
package com.personal.khata

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.appcompat.app.AppCompatActivity

/** Every country, popular ones first; a country opens its channels. Built in Kotlin like the home screen. */
class CountryActivity : AppCompatActivity() {

    companion object {
        /** Opens a country's channels: its iptv-org playlist, titled with its name. */
        fun open(context: Context, code: String, name: String) {
            // The intent carries the three extras BrowseActivity reads: the title, the playlist
            // address that Repo.countryUrl builds from code, and mode "remote".
            context.startActivity(Intent(context, BrowseActivity::class.java).putExtra("title", name)
                .putExtra("url", Repo.countryUrl(code)).putExtra("mode", "remote"))
        }
    }

    /**
     * Converts dp to pixels by rounding against the screen density: 12 dp at density 2 gives 24
     * px.
     */
    private fun dp(v: Int): Int = V.dp(this, v)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ink = V.color(this, R.color.text)
        val surface = V.color(this, R.color.surface)
        val root = V.vbox(this).apply { setBackgroundColor(V.color(this@CountryActivity, R.color.background)) }

        val bar = V.hbox(this).apply { setPadding(dp(12), dp(12), dp(12), dp(12)) }
        val back = ImageView(this).apply {
            setImageResource(R.drawable.ic_back)
            // A 20 dp corner radius on a 40 dp square makes the button round.
            background = V.pressable(this@CountryActivity, V.round(this@CountryActivity, surface, 20f), 20f)
            setPadding(dp(10), dp(10), dp(10), dp(10))
            contentDescription = getString(R.string.cd_back)
        }
        // V.clickable also makes the view focusable so a D-pad can reach it.
        V.clickable(back) { finish() }
        bar.addView(back, LinearLayout.LayoutParams(dp(40), dp(40)))
        bar.addView(V.text(this, "Countries", 19f, ink, true).apply { setPadding(dp(12), 0, 0, 0) })
        root.addView(bar, V.lp())

        val list = V.vbox(this).apply { setPadding(dp(12), 0, dp(12), dp(12)) }
        // Zero height with weight 1 lets the scroll area take all the height the bar leaves.
        root.addView(ScrollView(this).apply { addView(list) }, V.lp(h = 0).apply { weight = 1f })
        // The screen is set before the countries arrive, so the bar shows while they load.
        setContentView(root)

        Countries.load(this) { countries ->
            countries.forEach { c ->
                val row = V.hbox(this).apply {
                    background = V.pressable(this@CountryActivity, V.round(this@CountryActivity, surface, 12f), 12f)
                    setPadding(dp(14), dp(10), dp(14), dp(10))
                }
                // The flag keeps its own width, with a 14 dp gap before the name.
                row.addView(V.text(this, c.flag, 24f, ink), V.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { marginEnd = dp(14) })
                row.addView(V.text(this, c.name, 16f, ink))
                // V.clickable makes the row focusable, so a D-pad can move through the list.
                V.clickable(row) { open(this, c.code, c.name) }
                list.addView(row, V.lp().apply { topMargin = dp(6) })
            }
        }
    }
}
