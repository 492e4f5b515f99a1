/*
 * When user info arrives, logs it as JSON and saves it in SettingsCache. It then publishes the
 * user through the app view model's userInfo so that observers see the new value.
 */
package com.selsarex.ttfly.ui.fragment.main

import com.blankj.utilcode.util.LogUtils
import com.selsarex.ttfly.app.ext.toJson
import com.selsarex.ttfly.util.SettingsCache
import com.selsarex.ttfly.data.bean.UserInfo

internal class UserInfoLoadedHandler(private val fragment: HomeFragment) : (UserInfo) -> Unit {
    private fun onUserInfoLoaded(user: UserInfo) {
        LogUtils.d("--------MainActivity-----getinfo" + user.toJson())
        SettingsCache.user = user
        fragment.appViewModel.userInfo.value = user
    }

    override fun invoke(p1: UserInfo) {
        onUserInfoLoaded(p1)
    }
}
