package com.selsarex.ttfly.viewmodel.request

import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.e_2
import com.blankj.utilcode.util.f_2
import com.selsarex.ttfly.app.ext.toJson
import com.selsarex.ttfly.data.bean.IspResponse
import com.selsarex.ttfly.data.bean.ServersDetailResponse
import com.selsarex.ttfly.data.bean.ServersListResponse
import com.selsarex.ttfly.network.result.ApiResult
import com.selsarex.ttfly.util.SettingsCache
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import me.hgj.jetpackmvvm.base.viewmodel.BaseViewModel
import me.hgj.jetpackmvvm.c.a_2

class RequestServersListViewModel : BaseViewModel() {

    private val ispLiveData = MutableLiveData<a_2<ArrayList<IspResponse>>>()
    private val serversLiveData = MutableLiveData<a_2<ArrayList<ServersDetailResponse>>>()
    private val serverDetailsLiveData = MutableLiveData<a_2<ArrayList<ServersDetailResponse>>>()
    private val resultLiveData = MutableLiveData<ApiResult>()
    private val shareResultLiveData = MutableLiveData<ApiResult>()

    /**
     * Throws if version info or its server_url is missing; every download step depends on it.
     */
    private fun getServerUrl() = SettingsCache.getVersionInfo()?.server_url!!

    private var downloadDisposable: Disposable? = null

    /**
     *  下载全部的服务器
     */
    fun downloadServers(
        mContext: Context,
        downLoadSuccess: (data: ArrayList<ServersListResponse>) -> Unit,
        downLoadError: (error: Throwable) -> Unit = { },
        error: (e: Exception) -> Unit = { }
    ) {
        val task = buildDownloadTask(mContext)
        // Removes any leftover file first so the download does not reuse a stale copy.
        if (h.a.a.b_2.e(task).exists()) h.a.a.b_2.e(task).delete()
        downloadDisposable = h.a.a.b_2.c(task)
            .F(1L)
            .x(io.reactivex.a0.b.a_2.a())
            .subscribeBy(
                onNext = {
                    LogUtils.d("----------开始下载onNext:${getServerUrl()}")
                },
                onError = {
                    downLoadError(it)
                },
                onComplete = {
                    LogUtils.d("----------下载完成onComplete")
                    try {
                        val json = e_2.e(h.a.a.b_2.e(task))
                        val data = f_2.b(json, f_2.c(ServersListResponse::class.java)) as ArrayList<ServersListResponse>
                        if (data.size > 1) {
                            // Ascending by prower; entries whose prower is null sort before all
                            // others.
                            data.sortBy { it.prower?.toInt() }
                        }
                        data.forEach {
                            // sumNum is the total of server_count over all children, or 0 when son
                            // is null. For example, children with 3 and 5 give 8.
                            var sum = 0
                            it.son?.forEach { son ->
                                sum += son.server_count.toInt()
                            }
                            it.sumNum = sum
                        }
                        LogUtils.d("------------获取的数据 = $data")
                        // The old JSON is cleared before the new one is saved, so only the latest
                        // download remains.
                        SettingsCache.clearServersJson()
                        SettingsCache.saveServersJson(data.toJson())
                        var serversSum = 0
                        data.forEach {
                            // sumNum is always set in the loop above, so the assertion holds.
                            serversSum += it.sumNum!!
                        }
                        // The version is recorded only after the JSON is saved, so it never refers
                        // to data that was not stored.
                        SettingsCache.setServerJsonVersion(SettingsCache.getVersionInfo()?.server_ver)
                        SettingsCache.setServersSum(serversSum)
                        h.a.a.b_2.e(task).delete()
                        data.let(downLoadSuccess)
                    } catch (e: Exception) {
                        // Parse failures, including a server_count that is not a number, end up
                        // here instead of in downLoadError.
                        error(e)
                        e.printStackTrace()
                    }

                }
            )
    }


    /**
     * Throws if external storage is unavailable, since getExternalFilesDir then returns null.
     */
    fun buildDownloadTask(context: Context) = h.a.a.d.a_2(getServerUrl(),
        zlc.season.rxdownload4.utils.a_2.e(getServerUrl()),
        "servers_list.json",
        context.getExternalFilesDir("Downloads")?.path!!)
}
