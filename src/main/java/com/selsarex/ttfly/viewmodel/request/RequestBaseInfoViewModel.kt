/*
 * Fetches the base info and the latest Android version through apiService. Each result is
 * published as a ResultState into its own LiveData, which observers watch. isShowDialog is passed
 * straight to request.
 */
package com.selsarex.ttfly.viewmodel.request

import androidx.lifecycle.MutableLiveData
import com.selsarex.ttfly.data.bean.BaseInfoResponse
import com.selsarex.ttfly.data.bean.VersionInfoResponse
import com.selsarex.ttfly.network.apiService
import me.hgj.jetpackmvvm.base.viewmodel.BaseViewModel
import me.hgj.jetpackmvvm.ext.request
import me.hgj.jetpackmvvm.state.ResultState

class RequestBaseInfoViewModel : BaseViewModel() {
    var baseInfoLiveData = MutableLiveData<ResultState<BaseInfoResponse>>()

    var versionLiveData = MutableLiveData<ResultState<VersionInfoResponse>>()

    //获取基本资料
    fun requestBaseInfo(isShowDialog: Boolean) {
        request({ apiService.getBaseInfo("base") }, baseInfoLiveData, isShowDialog)
    }
    //获取新版本

    fun requestVersion(isShowDialog: Boolean) {
        // The "android" argument asks for version info for this platform only.
        request({ apiService.getVersionInfo("getver", "android") }, versionLiveData, isShowDialog)
    }


}
