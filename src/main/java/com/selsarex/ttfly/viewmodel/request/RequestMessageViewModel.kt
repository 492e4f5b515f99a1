/*
 * Fetches the notice list and posts it as a ResultState to noticeData; callers choose through
 * isShowDialog whether a loading dialog appears.
 */
package com.selsarex.ttfly.viewmodel.request

import androidx.lifecycle.MutableLiveData
import com.selsarex.ttfly.data.bean.NoticeResponse
import com.selsarex.ttfly.network.apiService
import me.hgj.jetpackmvvm.base.viewmodel.BaseViewModel
import me.hgj.jetpackmvvm.ext.request
import me.hgj.jetpackmvvm.state.ResultState

class RequestMessageViewModel:BaseViewModel() {
    val noticeData = MutableLiveData<ResultState<ArrayList<NoticeResponse>>>()
    fun getMessage(isShowDialog:Boolean){
        request({
            apiService.getNotices("notice")
        },noticeData,isShowDialog)
    }
}
