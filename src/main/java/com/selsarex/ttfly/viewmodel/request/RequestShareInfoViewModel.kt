package com.selsarex.ttfly.viewmodel.request

import androidx.lifecycle.MutableLiveData
import com.selsarex.ttfly.data.bean.RecommendResponse
import com.selsarex.ttfly.network.apiService
import com.selsarex.ttfly.util.SettingsCache
import me.hgj.jetpackmvvm.base.viewmodel.BaseViewModel
import me.hgj.jetpackmvvm.c.a_2
import me.hgj.jetpackmvvm.ext.h

class RequestShareInfoViewModel : BaseViewModel() {
    val recommendLiveData = MutableLiveData<a_2<RecommendResponse>>()

    fun loadRecommend() {
        // Requires a logged-in user; throws if none is cached.
        val token = SettingsCache.user!!.token
        h({
            apiService.requestRecommend("gettg", token)
        }, recommendLiveData)
    }
}
