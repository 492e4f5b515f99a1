/*
 * Wraps three payment-related API calls for a charge screen: listing packages, creating an order
 * and querying an order's payment status. The first two publish ResultState wrappers into LiveData
 * for observers to read, while the order query reduces its outcome to an ApiResult success flag,
 * with the AppException's message on failure.
 */
package com.selsarex.ttfly.viewmodel.request

import androidx.lifecycle.MutableLiveData
import com.selsarex.ttfly.data.bean.CalculateMoneyrResponse
import com.selsarex.ttfly.data.bean.CreateOrderResponse
import com.selsarex.ttfly.data.bean.PackageListResponse
import com.selsarex.ttfly.network.apiService
import com.selsarex.ttfly.network.state.ApiResult
import me.hgj.jetpackmvvm.base.viewmodel.BaseViewModel
import me.hgj.jetpackmvvm.state.ResultState
import me.hgj.jetpackmvvm.ext.request
import me.hgj.jetpackmvvm.network.AppException

class RequestChargeViewModel : BaseViewModel() {

    var packages = MutableLiveData<ResultState<ArrayList<PackageListResponse>>>()
    val order = MutableLiveData<ResultState<CreateOrderResponse>>()

    private val calculation = MutableLiveData<ResultState<CalculateMoneyrResponse>>()

    /**
     * Set only by queryOrder: true on success, or false together with the error message.
     */
    val uiState = MutableLiveData<ApiResult>()


    fun createOrder(amount: String, payType: String, qr: Boolean) {
        // Always passes true for the flag that getPackageInfo and queryOrder take from their
        // callers.
        request({
            apiService.createOrder(
                amount, payType, qr
            )
        }, order, true, "创建订单...")
    }


    fun getPackageInfo(show: Boolean){
        request({ apiService.getPackageList() }, packages, show)
    }


    fun queryOrder(orderno: String, show: Boolean) {
        request({
            // The response body is ignored; only whether the call succeeded reaches uiState.
            apiService.queryOrder(orderno)
        }, {
            uiState.value = ApiResult(true)
        },{ it: AppException ->
            uiState.value = ApiResult(false, errorMsg = it.errorMsg)
        }, show, "查询支付结果...")
    }

}
