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
        captcha_id: String,
        captcha_code: String,
        invite_code: String,
        emai: String,
        password: String
    ): ApiResponse<UserInfo> {
        LogUtils.d("---------------开始注册")
        //请求注册接口
        val resp =
            apiService.register(
                "reg",
                captcha_id,
                captcha_code,
                invite_code,
                emai,
                password
            )
        //注册成功 请求登录接口
        val deviceId = EmulatorDetector.getDeviceId(XApplication.instance.applicationContext)
        // Login is attempted only after registration succeeds; a failed registration surfaces as
        // AppException carrying the server code and message.
        return if (resp.isSucces) {
            LogUtils.d("----------注册成功-----开始登录")
            // Login reuses the same captcha id and code as registration plus the device id, not
            // the email or password.
            apiService.login("login", deviceId, captcha_id, captcha_code)
        } else {
            throw AppException(resp.code, resp.msg)
        }
    }
}

/**
 * Single shared instance, created on first use under a lock so concurrent first calls get the same
 * object.
 */
val HttpRequestCoroutine: HttpRequestManger by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { HttpRequestManger() }
