/*
 * Sets the relaunch flag and restarts the app, without finishing any activity first.
 */
package com.selsarex.ttfly.ui.fragment.main

import com.blankj.utilcode.util.AppUtils
import com.selsarex.ttfly.util.SettingsCache

internal object RelaunchOnDismiss : () -> Unit {
    override fun invoke() {
        SettingsCache.isRelaunch = true
        AppUtils.relaunchApp(true)
    }
}
