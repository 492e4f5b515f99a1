/*
 * Sends a "sendsms" request with a mobile number and code through the shared request helper, and
 * reports the outcome in smsResultLiveData as an ApiResult. A success gives true; a failure gives
 * false with the error's code and message.
 */
package com.selsarex.ttfly.viewmodel.request

import androidx.lifecycle.MutableLiveData
import com.selsarex.ttfly.network.state.ApiResult
import com.selsarex.ttfly.network.apiService
import me.hgj.jetpackmvvm.base.viewmodel.BaseViewModel
import me.hgj.jetpackmvvm.ext.request

class RequestSendSmsViewModel : BaseViewModel() {
    val smsResultLiveData = MutableLiveData<ApiResult>()

    fun sendSms(mobile: String, vcode: String) {
        request({
            apiService.requestSms("sendsms", mobile, vcode)
        }, {
            smsResultLiveData.value =
                ApiResult(
                    true
                )
        }, {
            smsResultLiveData.value = ApiResult(false,
                it.errCode, it.errorMsg
            )
        })
    }

}
