/*
 * Fetches the devices online for the current user and posts the resulting list as a ResultState to
 * onlineDevices.
 */
package com.selsarex.ttfly.viewmodel.request

import androidx.lifecycle.MutableLiveData
import com.selsarex.ttfly.util.SettingsCache
import com.selsarex.ttfly.data.bean.OnlineDeviceResponse
import com.selsarex.ttfly.network.apiService
import me.hgj.jetpackmvvm.base.viewmodel.BaseViewModel
import me.hgj.jetpackmvvm.ext.request
import me.hgj.jetpackmvvm.state.ResultState

class RequestOnlineNumViewModel : BaseViewModel() {
    val onlineDevices = MutableLiveData<ResultState<ArrayList<OnlineDeviceResponse>>>()

    fun getOnlineDevice(){
        // A logged-in user is required: the !! throws when no user is cached, before any request
        // starts.
        val token = SettingsCache.user!!.token
        request({
            apiService.getOnlineDevices("getonline", token)
        },onlineDevices)
    }
}
