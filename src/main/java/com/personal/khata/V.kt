package com.personal.khata

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import java.util.Locale

/** Helpers for the screens that are built in Kotlin, with the palette from colors.xml. */
object V {
    fun color(c: Context, res: Int): Int = ContextCompat.getColor(c, res)

    fun dp(c: Context, v: Int): Int = Math.round(v * c.resources.displayMetrics.density)

    fun vbox(c: Context) = LinearLayout(c).apply { orientation = LinearLayout.VERTICAL }

    fun hbox(c: Context) = LinearLayout(c).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
    }

    fun lp(w: Int = ViewGroup.LayoutParams.MATCH_PARENT, h: Int = ViewGroup.LayoutParams.WRAP_CONTENT) =
        LinearLayout.LayoutParams(w, h)

    fun text(c: Context, s: String, sp: Float, color: Int, bold: Boolean = false) = TextView(c).apply {
        text = s; textSize = sp; setTextColor(color)
        if (bold) typeface = Typeface.DEFAULT_BOLD
    }

    /** A rounded rectangle; the radius and the stroke width are in dp. */
    fun round(c: Context, fill: Int, radius: Float, stroke: Int = 0, strokeWidth: Int = 0) = GradientDrawable().apply {
        setColor(fill); cornerRadius = radius * c.resources.displayMetrics.density
        if (strokeWidth > 0) setStroke(dp(c, strokeWidth), stroke)
    }

    fun gradient(c: Context, from: Int, to: Int, radius: Float) =
        GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(from, to)).apply {
            cornerRadius = radius * c.resources.displayMetrics.density
        }

    /** A light ripple over [background] when pressed, and a highlight when focused by a D-pad. */
    fun pressable(c: Context, background: Drawable, radius: Float): Drawable =
        RippleDrawable(ColorStateList.valueOf(0x40FFFFFF), background, round(c, Color.WHITE, radius))

    fun clickable(v: View, click: () -> Unit) {
        v.isFocusable = true
        v.setOnClickListener { click() }
    }

    /** "PK" -> the Pakistani flag: each letter becomes its regional indicator symbol. */
    fun flag(code: String): String = buildString {
        code.uppercase(Locale.ROOT).forEach { appendCodePoint(0x1F1E6 + (it - 'A')) }
    }
}

/** Pads [view] by the system bars' insets, since edge-to-edge content draws behind them. */
fun applySystemBarPadding(view: View) {
    ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
        val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        v.setPadding(bars.left, bars.top, bars.right, bars.bottom)
        insets
    }
}
