/*
 * On a failed user-info load, logs out of SettingsCache and clears the shared user info. It then
 * shows the error in a non-cancelable dialog whose button runs LogoutConfirmHandler to restart the
 * app.
 */
package com.selsarex.ttfly.ui.fragment.main

import com.selsarex.ttfly.app.ext.showMessageSingleBtn
import com.selsarex.ttfly.util.SettingsCache
import me.hgj.jetpackmvvm.network.AppException

internal class UserInfoErrorHandler(private val fragment: HomeFragment) : (AppException) -> Unit {
    private fun onUserInfoError(error: AppException) {
        SettingsCache.logout()
        fragment.appViewModel.userInfo.value = null

        fragment.showMessageSingleBtn(
            message = error.errorMsg,
            cancel = false,
            positiveAction = LogoutConfirmHandler(fragment)
        )
    }

    override fun invoke(p1: AppException) {
        onUserInfoError(p1)
    }
}
