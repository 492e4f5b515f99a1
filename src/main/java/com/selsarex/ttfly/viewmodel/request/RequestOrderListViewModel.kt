/*
 * Fetches one page of the signed-in user's recharge log and posts the outcome as a ResultState to
 * orderList for observers to watch.
 */
package com.selsarex.ttfly.viewmodel.request

import androidx.lifecycle.MutableLiveData
import com.selsarex.ttfly.data.bean.OrderBaseResponse
import com.selsarex.ttfly.network.apiService
import com.selsarex.ttfly.util.SettingsCache
import me.hgj.jetpackmvvm.base.viewmodel.BaseViewModel
import me.hgj.jetpackmvvm.state.ResultState
import me.hgj.jetpackmvvm.ext.request

//获取订单列表
class RequestOrderListViewModel : BaseViewModel() {
    val orderList = MutableLiveData<ResultState<OrderBaseResponse>>()

    fun getOrderList(pageNo: Int, show: Boolean) {
        // The !! throws if no user is cached, so a user must be signed in before this is called.
        val token = SettingsCache.user!!.token
        request({ apiService.getRechargeLog("getrechargelog", token, pageNo, -1) }, orderList, show)
    }
}
