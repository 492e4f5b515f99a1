package com.selsarex.ttfly.util

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.preference.PreferenceManager

import androidx.core.content.ContextCompat

import com.selsarex.ttfly.R

object ThemeColors {
    fun getThemeColor(context: Context): Int {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        val colorPrimary = ContextCompat.getColor(context, R.color.colorPrimary)
        // Use stored custom color or default to local theme color
        val storedColor = sharedPreferences.getInt("color", colorPrimary)
        // Keep the stored color only if it is 0 or fully opaque, otherwise use the default
        return if (storedColor == 0 || Color.alpha(storedColor) == 255) storedColor else colorPrimary
    }

    fun getColorStateList(context: Context): ColorStateList {
        val themeColor = getThemeColor(context)
        val colors = intArrayOf(themeColor)
        // An empty state set matches every state, so the theme color applies unconditionally.
        val states = arrayOf(intArrayOf())
        return ColorStateList(states, colors)
    }
}
