/*
 * Drives the purchase flow: it loads packages, prices a chosen package, creates an order and
 * checks its payment. Each call posts to its own LiveData, so a screen observes only the result it
 * needs. Three calls keep the full ResultState, while queryOrder keeps only a flag.
 */
package com.selsarex.ttfly.viewmodel.request

import androidx.lifecycle.MutableLiveData
import com.selsarex.ttfly.data.bean.CalculateMoneyrResponse
import com.selsarex.ttfly.data.bean.CreateOrderResponse
import com.selsarex.ttfly.data.bean.PackageListResponse
import com.selsarex.ttfly.network.apiService
import com.selsarex.ttfly.network.state.ApiResult
import com.selsarex.ttfly.util.SettingsCache
import me.hgj.jetpackmvvm.base.viewmodel.BaseViewModel
import me.hgj.jetpackmvvm.state.ResultState
import me.hgj.jetpackmvvm.ext.request

class RequestPurchaseViewModel : BaseViewModel() {
    val packageList = MutableLiveData<ResultState<ArrayList<PackageListResponse>>>()
    val createOrderResult = MutableLiveData<ResultState<CreateOrderResponse>>()
    val calculateResult = MutableLiveData<ResultState<CalculateMoneyrResponse>>()
    val queryOrderResult = MutableLiveData<ApiResult>()

    fun calculateMoney(pid: String, num: Int, show: Boolean, hasRenew: Int) {
        // If no user is cached, toString turns the null token into the text "null", and that text
        // is sent instead of throwing.
        val token = SettingsCache.user?.token.toString()
        request(
            { apiService.calculateMoney("calculate", token, pid, num, hasRenew) },
            calculateResult,
            show
        )
    }

    fun createOrder(pid: String, payType: String, num: Int, hasRenew: Int) {
        val token = SettingsCache.user?.token.toString()
        // The loading indicator is always shown here, with its own message.
        request({
            apiService.createOrder(
                "createorder",
                token,
                pid,
                payType,
                num,
                hasRenew
            )
        }, createOrderResult, true, "创建订单...")
    }

    fun getPackageInfo(show: Boolean) {
        // This is the only request in this class that sends no token.
        request({ apiService.getPackageList("package") }, packageList, show)
    }

    fun queryOrder(orderno: String,show: Boolean) {
        val token = SettingsCache.user?.token.toString()
        // Success carries no payload; observers get only the flag and, on error, the message.
        request({ apiService.queryOrder("queryorder",token,orderno) },{
            //成功
            queryOrderResult.value = ApiResult(true)
        },{
            //错误
            queryOrderResult.value = ApiResult(false, errorMsg = it.errorMsg)
        },show,"查询支付结果...")
    }
}
