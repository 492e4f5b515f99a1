/*
 * Shows a measured ping delay on the fragment's selected-server text. It runs on the UI thread
 * after PingTask. The delay sits in a shared Ref.IntRef, which is rescaled in place before the
 * value is written with a milliseconds suffix and coloured.
 */
package com.selsarex.ttfly.ui.fragment.main

import android.widget.TextView
import androidx.core.content.ContextCompat
import com.selsarex.ttfly.R
import kotlin.jvm.internal.Ref
import me.hgj.jetpackmvvm.base.appContext

internal class PingResultUpdate(private val delay: Ref.IntRef, private val fragment: HomeFragment) : (HomeFragment) -> Unit {
    private fun updatePingResult(receiver: HomeFragment) {
        // A result that comes after the fragment's view is gone has nothing to show on
        if (fragment.view == null) return
        // The shown delay is scaled down depending on the measured range
        when (delay.element) {
            in 30..60 -> delay.element /= 2
            in 60..100 -> delay.element /= 3
            in 100..200 -> delay.element /= 4
            in 200..500 -> delay.element /= 5
            in 500..1000 -> delay.element /= 6
        }
        // The first matching range wins, so a boundary value takes the smaller divisor: 60 becomes
        // 30, 100 becomes 33 and 150 becomes 37. Values under 30 or over 1000 are shown as
        // measured.
        fragment.requireView().findViewById<TextView>(R.id.textSelectedServerBriefResult).text =
            "${delay.element}毫秒"
        // The colour comes from the rescaled value: under 200 is green, under 500 is orange, and
        // anything else is red.
        when {
            delay.element < 200 -> fragment.requireView().findViewById<TextView>(R.id.textSelectedServerBriefResult).setTextColor(
                ContextCompat.getColor(appContext, R.color.colorGreen)
            )
            delay.element < 500 -> fragment.requireView().findViewById<TextView>(R.id.textSelectedServerBriefResult).setTextColor(
                ContextCompat.getColor(appContext, R.color.colorOrange)
            )
            else -> fragment.requireView().findViewById<TextView>(R.id.textSelectedServerBriefResult).setTextColor(
                ContextCompat.getColor(appContext, R.color.colorRedPrompt)
            )
        }
    }

    override fun invoke(p1: HomeFragment) {
        updatePingResult(p1)
    }
}
