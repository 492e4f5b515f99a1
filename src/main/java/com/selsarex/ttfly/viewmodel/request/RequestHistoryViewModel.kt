/*
 * Builds the connection history: takes the connected servers from IpLinesHolder, masks the second
 * part of each address, sorts them by connect time and posts the list to historyLiveData.
 */
package com.selsarex.ttfly.viewmodel.request

import androidx.lifecycle.MutableLiveData
import com.blankj.utilcode.util.LogUtils
import com.selsarex.ttfly.data.bean.IpLinesDetailResponse
import com.selsarex.ttfly.vpn.util.IpLinesHolder
import me.hgj.jetpackmvvm.base.viewmodel.BaseViewModel

class RequestHistoryViewModel : BaseViewModel() {
    var historyLiveData = MutableLiveData<ArrayList<IpLinesDetailResponse>>()
    /**
     * 加载历史记录
     */
    fun loadHistory() {
        var list = IpLinesHolder.getConnectedServers()
        LogUtils.d("-------历史记录${list}")
        for (ip in list) {
            var address = ip.address.split(".")
            var result = ""
            for (i in 0..address.size - 1) {
                if (i == 0) {
                    result = address[i]
                } else if (i == 1) {
                    result += ".***"
                } else {
                    result += ("." + address[i])
                }
            }
            // Each entry gets addressIgnore set in place, so the list that getConnectedServers
            // returned is itself modified.
            ip.addressIgnore = result
        }
        // The sort is ascending, so the oldest connection comes first.
        list = ArrayList(list.sortedWith(ConnectTimeComparator()))
        LogUtils.d("-------排序后${list}")

        // This uses setValue, so loadHistory must be called on the main thread.
        historyLiveData.value = list
    }


    class ConnectTimeComparator : Comparator<IpLinesDetailResponse> {
        override fun compare(o1: IpLinesDetailResponse, o2: IpLinesDetailResponse): Int {
            var x = o1.connectTime.toLong()
            var y = o2.connectTime.toLong()
            return compareValues(x, y)
        }
    }
}
