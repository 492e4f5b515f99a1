/*
 * Sends the login request with the device id and credentials and publishes the
 * ResultState<UserInfo> in loginData for the UI to observe.
 */
package com.selsarex.ttfly.viewmodel.request

import androidx.lifecycle.MutableLiveData
import com.selsarex.ttfly.data.bean.UserInfo
import com.selsarex.ttfly.network.apiService
import me.hgj.jetpackmvvm.base.viewmodel.BaseViewModel
import me.hgj.jetpackmvvm.ext.request
import me.hgj.jetpackmvvm.state.ResultState

class RequestLoginViewModel: BaseViewModel() {
    val loginData = MutableLiveData<ResultState<UserInfo>>()
    fun loginAndGetUserInfo(deviceId:String,username: String,password: String,isShowDialog:Boolean){
        // When isShowDialog is true, the loading dialog shows the given text.
        request({
            apiService.login("login",deviceId,username,password)
        },loginData,isShowDialog,"登录中...")
    }
}
