/*
 * Fetches the signed-in user's info and posts loading, success or error state into one LiveData
 * that both overloads share, so observers can't tell which overload produced a result.
 */
package com.selsarex.ttfly.viewmodel.request

import androidx.lifecycle.MutableLiveData
import com.selsarex.ttfly.util.SettingsCache
import com.selsarex.ttfly.data.bean.UserInfo
import com.selsarex.ttfly.network.apiService
import me.hgj.jetpackmvvm.base.viewmodel.BaseViewModel
import me.hgj.jetpackmvvm.state.ResultState
import me.hgj.jetpackmvvm.ext.request

class RequestUserInfoViewModel : BaseViewModel() {
    val userInfoLiveData = MutableLiveData<ResultState<UserInfo>>()

    fun getUserInfo(act : String, show: Boolean){
        // With no cached user, the request still goes out with an empty token rather than being
        // skipped.
        val token = SettingsCache.user?.token ?: ""
        request(
            {
                apiService.getUserInfoWithAct("getinfo", token, act)
            },
            userInfoLiveData,
            show
        )
    }

    fun getUserInfo(show: Boolean){
        val token = SettingsCache.user?.token ?: ""
        request(
            {
                apiService.getUserInfo("getinfo", token)
            },
            userInfoLiveData,
            show
        )
    }
}
