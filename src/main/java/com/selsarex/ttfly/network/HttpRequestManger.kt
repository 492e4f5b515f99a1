/*
 * Chains registration and login into one suspend call: a successful register response leads to a
 * login call with the same mobile and password plus the device id. Otherwise the call throws an
 * AppException holding the register response's code and message. HttpRequestCoroutine exposes one
 * lazily created instance.
 */
package com.selsarex.ttfly.network

import com.blankj.utilcode.util.LogUtils
import com.selsarex.ttfly.XApplication
import com.selsarex.ttfly.util.EmulatorDetector
import com.selsarex.ttfly.data.bean.ApiResponse
import com.selsarex.ttfly.data.bean.UserInfo
import me.hgj.jetpackmvvm.network.AppException

/**
 * Description:网络请求管理
 */

class HttpRequestManger {
    /**
     * 注册并登录
     */
    suspend fun registerAndLogin(
        mobile: String,
        password: String,
        rPassword: String,
        code: String,
        tjCode: String
    ): ApiResponse<UserInfo> {
        LogUtils.d("---------------开始注册")
        //请求注册接口
        val resp =
            apiService.register(
                "reg",
                mobile,
                password,
                rPassword,
                code,
                tjCode
            )
        //注册成功 请求登录接口
        val deviceId = EmulatorDetector.getDeviceId(XApplication.instance.applicationContext)
        return if (resp.isSucces) {
            LogUtils.d("----------注册成功-----开始登录")
            // Login uses the registered mobile and password plus the device id.
            apiService.login("login", deviceId, mobile, password)
        } else {
            // Because failure is thrown rather than returned, callers only receive the login
            // response and must catch AppException to handle a rejected registration.
            throw AppException(resp.code, resp.msg)
        }
    }
}

val HttpRequestCoroutine: HttpRequestManger by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { HttpRequestManger() }
