/*
 * Confirms logout by marking the next start as a relaunch, finishing the host activity, then
 * relaunching the app.
 */
package com.selsarex.ttfly.ui.fragment.main

import com.blankj.utilcode.util.AppUtils
import com.selsarex.ttfly.util.SettingsCache

internal class LogoutConfirmHandler(private val fragment: HomeFragment) : () -> Unit {
    override fun invoke() {
        SettingsCache.isRelaunch = true
        fragment.requireActivity().finish()
        AppUtils.relaunchApp(true)
    }
}
