/*
 * Runs an identity verification flow: one call asks the server for a certify ID from a name and
 * card number, and another queries that ID's status. Each call publishes to its own LiveData, and
 * the status call reduces success or failure to a plain boolean result.
 */
package com.selsarex.ttfly.viewmodel.request

import androidx.lifecycle.MutableLiveData
import com.selsarex.ttfly.util.SettingsCache
import com.selsarex.ttfly.data.bean.VerifyInfoResponse
import com.selsarex.ttfly.network.apiService
import com.selsarex.ttfly.network.state.ApiResult
import me.hgj.jetpackmvvm.base.viewmodel.BaseViewModel
import me.hgj.jetpackmvvm.state.ResultState
import me.hgj.jetpackmvvm.ext.request

class RequestVerifyViewModel : BaseViewModel() {
    var certifyInfoLiveData = MutableLiveData<ResultState<VerifyInfoResponse>>()
    var certifyStatusLiveData = MutableLiveData<ApiResult>()

    fun getCertifyId(realName: String, cardNum: String, bizCode:String, show: Boolean){
        val token = SettingsCache.user?.token ?: ""
        request(
            {
                apiService.getCertifyId("getcertifyurl",token, realName, cardNum, bizCode,"android")
            },
            certifyInfoLiveData,
            show
        )
    }

    fun queryCertifyStatus(certifyId:String,show: Boolean) {
        // The value read here is not passed on; the status query sends only the action name and
        // the certify ID.
        SettingsCache.user?.token
        request(
            {
                apiService.queryCertifyStatus("querycertifystatus",certifyId)
            },
            { certifyStatusLiveData.value = ApiResult(true) },
            {
                // On failure, the error's message travels with the false result.
                certifyStatusLiveData.value = ApiResult(false, errorMsg = it.errorMsg)

            },
            show,

        )
    }


}
