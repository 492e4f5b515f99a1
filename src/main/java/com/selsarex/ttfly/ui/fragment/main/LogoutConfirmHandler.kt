package com.selsarex.ttfly.ui.fragment.main

import com.blankj.utilcode.util.b_2
import com.selsarex.ttfly.util.SettingsCache

internal class LogoutConfirmHandler(private val fragment: HomeFragment) : () -> Unit {
    /**
     * Sets the relaunch flag before finishing the activity so the flag is already stored when the
     * process restarts.
     */
    override fun invoke() {
        SettingsCache.relaunch = true
        fragment.requireActivity().finish()
        b_2.c(true)
    }
}
