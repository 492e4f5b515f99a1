package com.selsarex.ttfly.viewmodel.state

import androidx.lifecycle.MutableLiveData
import com.selsarex.ttfly.data.bean.UserInfo
import com.selsarex.ttfly.network.HttpRequestCoroutine
import me.hgj.jetpackmvvm.base.viewmodel.BaseViewModel
import me.hgj.jetpackmvvm.c.a_2
import me.hgj.jetpackmvvm.ext.f

class AccountRegisterViewModel : BaseViewModel() {

    /**
     * Each call to registerAndLogin posts its outcome here, wrapped in a_2.
     */
    val registerResult = MutableLiveData<a_2<UserInfo>>()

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
        // The request runs inside the lambda, and the flag and text go to f unchanged.
        f(
            { HttpRequestCoroutine.registerAndLogin(mobile, password, r_password, code, tjCode) },
            registerResult, true, "注册中..."
        )
    }
}
