// Stand-in for the Alipay identity-verify SDK (an identity service, not served). The face check
// cannot run here, so it never certifies anyone: a started check answers "9001" (handed over to
// the Alipay app, result pending), and the app then asks its own server for the result.
package com.alipay.mobile.android.verify.sdk

import android.app.Activity
import android.content.Context
import com.alibaba.fastjson.JSONObject

object ServiceFactory {
    @JvmStatic
    fun build(): IService = object : IService {
        override fun getBizCode(context: Context?) = "FACE_ALIPAY_SDK"

        override fun startService(activity: Activity?, params: JSONObject, callback: ICallback) {
            // Activity and params go unused here, unlike in the real SDK.
            callback.onResponse(mapOf("resultStatus" to "9001"))
        }
    }
}

interface IService {
    fun getBizCode(context: Context?): String

    fun startService(activity: Activity?, params: JSONObject, callback: ICallback)
}

fun interface ICallback {
    fun onResponse(response: Map<String, String>)
}
