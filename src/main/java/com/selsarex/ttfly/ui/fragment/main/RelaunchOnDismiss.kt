package com.selsarex.ttfly.ui.fragment.main

import com.blankj.utilcode.util.b_2
import com.selsarex.ttfly.util.SettingsCache

/**
 * Same as LogoutConfirmHandler but leaves the current activity alone.
 */
internal object RelaunchOnDismiss : () -> Unit {
    override fun invoke() {
        SettingsCache.relaunch = true
        b_2.c(true)
    }
}
