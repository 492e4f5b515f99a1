/*
 * Requests the "gettg" recommendation data with the cached user's token and delivers its
 * ResultState in recommendLiveData.
 */
package com.selsarex.ttfly.viewmodel.request

import androidx.lifecycle.MutableLiveData
import com.selsarex.ttfly.data.bean.RecommendResponse
import com.selsarex.ttfly.network.apiService
import com.selsarex.ttfly.util.SettingsCache
import me.hgj.jetpackmvvm.base.viewmodel.BaseViewModel
import me.hgj.jetpackmvvm.state.ResultState
import me.hgj.jetpackmvvm.ext.request

class RequestShareInfoViewModel : BaseViewModel() {
    val recommendLiveData = MutableLiveData<ResultState<RecommendResponse>>()

    fun loadRecommend() {
        // With no cached user, `!!` throws here before any request is made.
        val token = SettingsCache.user!!.token
        request({
            apiService.requestRecommend("gettg", token)
        }, recommendLiveData)
    }
}
