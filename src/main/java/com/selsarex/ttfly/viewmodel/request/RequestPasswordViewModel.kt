/*
 * Submits a password reset and turns the reply into a success flag, plus the server's error
 * message on failure, posted to modifyResult.
 */
package com.selsarex.ttfly.viewmodel.request

import androidx.lifecycle.MutableLiveData
import com.selsarex.ttfly.network.apiService
import com.selsarex.ttfly.network.state.ApiResult
import me.hgj.jetpackmvvm.base.viewmodel.BaseViewModel
import me.hgj.jetpackmvvm.ext.request

class RequestPasswordViewModel : BaseViewModel() {

    val modifyResult = MutableLiveData<ApiResult>()

    /**
     * Unlike the purchase and order calls, no cached token is sent here; the account is given by
     * username together with code.
     */
    fun modifyPwd(username: String, password: String,r_password:String,code :String) {
        request({
            apiService.findPassword(
                "findpass",
                username,
                password,
                r_password,
                code
            )
        },{
            //成功
            modifyResult.value = ApiResult(true)
        },{
            //错误
            modifyResult.value = ApiResult(false, errorMsg = it.errorMsg)
        })
    }


}
