/*
 * Downloads the client config JSON from the URL in the cached base info and fetches line details
 * into linesInfo. downloadConfigJson builds a Task, deletes any earlier copy, then downloads and
 * reports back on the main thread. One downloadDisposable is shared by all downloads and disposed
 * in onCleared. SettingsCache.baseInfo must be set before any download.
 */
package com.selsarex.ttfly.viewmodel.request

import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.blankj.utilcode.util.LogUtils
import com.selsarex.ttfly.util.SettingsCache
import com.selsarex.ttfly.data.bean.IpAddressInfo
import com.selsarex.ttfly.data.bean.IpLinesDetailResponse
import com.selsarex.ttfly.data.bean.NoticeResponse
import com.selsarex.ttfly.network.apiService
import com.selsarex.ttfly.network.state.ApiResult
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import me.hgj.jetpackmvvm.base.viewmodel.BaseViewModel
import me.hgj.jetpackmvvm.ext.request
import me.hgj.jetpackmvvm.state.ResultState
import zlc.season.rxdownload4.download
import zlc.season.rxdownload4.file
import zlc.season.rxdownload4.task.Task
import zlc.season.rxdownload4.utils.getFileNameFromUrl

class RequestHomeFragmentViewModel : BaseViewModel() {
    private var noticeData = MutableLiveData<ResultState<NoticeResponse>>()
    private var clientConfigStatus = MutableLiveData<ApiResult>()
    val ipAddressInfo = MutableLiveData<IpAddressInfo>()
    private var linesStatus = MutableLiveData<ApiResult>()
    val linesInfo = MutableLiveData<ResultState<ArrayList<IpLinesDetailResponse>>>()
    private var downloadDisposable: Disposable? = null

    private fun getClientConfig(): String {
        // The !! throws if baseInfo is unset, and both createDownloadTask and the onNext log call
        // this.
        val baseInfo = SettingsCache.baseInfo!!
        return baseInfo.client_conf
    }

    fun downloadConfigJson(
        context: Context,
        downLoadSuccess: (Task) -> Unit,
        downLoadError: (Throwable) -> Unit = {}
    ) {
        val task = createDownloadTask(context)
        // Drop a previously downloaded copy so the config is fetched fresh
        if (task.file().exists())
            task.file().delete()

        // Disposing the earlier subscription keeps an older download from also firing its
        // callbacks.
        downloadDisposable?.dispose()
        // retry(1) resubscribes once after a failure, so downLoadError fires only on a second
        // error; onComplete passes the task so callers can read task.file().
        downloadDisposable = task.download().retry(1).observeOn(AndroidSchedulers.mainThread()).subscribeBy(
            onError = {
                downLoadError(it)
            },
            onComplete = {
                LogUtils.d("----------configjson下载完成onComplete")
                downLoadSuccess(task)
            },
            onNext = {
                LogUtils.d("----------configjson开始下载onNext:${getClientConfig()}")
            }
        )


    }

    fun getLinesInfo(aid: String, num: Int) {
        // With no cached user an empty token is sent instead of failing.
        val token = SettingsCache.user?.token ?: ""
        request({ apiService.getLines("getline", aid, num, token) },linesInfo,true)
    }

    /**
     * The file is always saved under one fixed name in the external Downloads directory. The !!
     * throws if getExternalFilesDir returns null.
     */
    fun createDownloadTask(context: Context): Task = Task(
        getClientConfig(),
        getClientConfig().getFileNameFromUrl(),
        "skylane_v2ray_config.json",
        context.getExternalFilesDir("Downloads")!!.path
    )

    override fun onCleared() {
        super.onCleared()
        downloadDisposable?.dispose()
    }

}
