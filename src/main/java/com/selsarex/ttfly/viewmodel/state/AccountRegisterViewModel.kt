package com.selsarex.ttfly.viewmodel.state

import androidx.lifecycle.MutableLiveData
import com.selsarex.ttfly.data.bean.UserInfo
import com.selsarex.ttfly.network.HttpRequestCoroutine
import me.hgj.jetpackmvvm.base.viewmodel.BaseViewModel
import me.hgj.jetpackmvvm.state.ResultState
import me.hgj.jetpackmvvm.ext.request

class AccountRegisterViewModel : BaseViewModel() {

    /**
     * Each call to registerAndLogin posts its outcome here, wrapped in ResultState.
     */
    val registerResult = MutableLiveData<ResultState<UserInfo>>()

    /**
     * Does not compare password with r_password, or check any field; all five are passed on as
     * given.
     */
    fun registerAndLogin(
        mobile: String,
        password: String,
        r_password: String,
        code: String,
        tjCode: String
    ) {
        // The request runs inside the lambda, and the flag and text go to request() unchanged.
        request(
            { HttpRequestCoroutine.registerAndLogin(mobile, password, r_password, code, tjCode) },
            registerResult, true, "注册中..."
        )
    }
}
