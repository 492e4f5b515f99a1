package com.selsarex.ttfly.viewmodel.request

import androidx.lifecycle.MutableLiveData
import com.selsarex.ttfly.data.bean.CalculateMoneyrResponse
import com.selsarex.ttfly.data.bean.CreateOrderResponse
import com.selsarex.ttfly.data.bean.PackageListResponse
import com.selsarex.ttfly.network.apiService
import com.selsarex.ttfly.network.state.ApiResult
import me.hgj.jetpackmvvm.base.viewmodel.BaseViewModel
import me.hgj.jetpackmvvm.c.a
import me.hgj.jetpackmvvm.ext.f
import me.hgj.jetpackmvvm.ext.g
import me.hgj.jetpackmvvm.ext.h
import me.hgj.jetpackmvvm.network.AppException

class RequestChargeViewModel : BaseViewModel() {

    var packages = MutableLiveData<a<ArrayList<PackageListResponse>>>()
    val order = MutableLiveData<a<CreateOrderResponse>>()

    private val calculation = MutableLiveData<a<CalculateMoneyrResponse>>()

    /**
     * Set only by queryOrder, with errorMsg filled only on failure.
     */
    val uiState = MutableLiveData<ApiResult>()


    fun createOrder(amount: String, payType: String, qr: Boolean) {
        // Order creation always passes true with a fixed message, unlike the other two requests,
        // which take the flag from the caller.
        f({
            apiService.createOrder(
                amount, payType, qr
            )
        }, order, true, "创建订单...")
    }


    fun getPackageInfo(show: Boolean){
        h({ apiService.getPackageList() }, packages, show)
    }


    fun queryOrder(orderno: String, show: Boolean) {
        g({
            apiService.queryOrder(orderno)
        }, {
            // A successful query only flips uiState to true; the returned order data is not kept,
            // so observers learn the outcome but no details.
            uiState.value = ApiResult(true)
        },{ it: AppException ->
            uiState.value = ApiResult(false, errorMsg = it.b())
        }, show, "查询支付结果...")
    }

}
