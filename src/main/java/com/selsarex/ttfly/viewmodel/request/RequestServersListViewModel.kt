/*
 * Downloads the server list as a JSON file from the server_url in SettingsCache.versionInfo and
 * parses it into a list. It sorts the groups by prower and totals each group's son server_count
 * into sumNum. It then stores the JSON, the grand total and server_ver in SettingsCache before
 * handing the list to the caller. The active download is held in downloadDisposable, which is
 * disposed when a new download starts and in onCleared. The game list and game selection requests
 * write their ResultState into the two public LiveData fields.
 */
package com.selsarex.ttfly.viewmodel.request

import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.FileIOUtils
import com.blankj.utilcode.util.GsonUtils
import com.selsarex.ttfly.app.ext.toJson
import com.selsarex.ttfly.data.bean.GameListResponse
import com.selsarex.ttfly.data.bean.GameResponse
import com.selsarex.ttfly.data.bean.IspResponse
import com.selsarex.ttfly.data.bean.ServersDetailResponse
import com.selsarex.ttfly.data.bean.ServersListResponse
import com.selsarex.ttfly.network.apiService
import com.selsarex.ttfly.network.state.ApiResult
import com.selsarex.ttfly.util.SettingsCache
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import me.hgj.jetpackmvvm.base.viewmodel.BaseViewModel
import me.hgj.jetpackmvvm.state.ResultState
import me.hgj.jetpackmvvm.ext.request
import zlc.season.rxdownload4.download
import zlc.season.rxdownload4.file
import zlc.season.rxdownload4.task.Task
import zlc.season.rxdownload4.utils.getFileNameFromUrl

class RequestServersListViewModel : BaseViewModel() {

    private val ispLiveData = MutableLiveData<ResultState<ArrayList<IspResponse>>>()
    private val serversLiveData = MutableLiveData<ResultState<ArrayList<ServersDetailResponse>>>()
    private val serverDetailsLiveData = MutableLiveData<ResultState<ArrayList<ServersDetailResponse>>>()
    private val resultLiveData = MutableLiveData<ApiResult>()
    private val shareResultLiveData = MutableLiveData<ApiResult>()
    val gameListResult = MutableLiveData<ResultState<ArrayList<GameListResponse>>>()
    val gameResult = MutableLiveData<ResultState<GameResponse>>()

    /**
     * The `!!` throws NullPointerException when versionInfo or its server_url is null.
     */
    private fun getServerUrl() = SettingsCache.versionInfo?.server_url!!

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
        // A leftover file at the target path is removed, so the parsing in onComplete reads only
        // what this download writes.
        if (task.file().exists()) task.file().delete()
        // The earlier subscription is disposed first, so an older download's callbacks cannot fire
        // after a new one starts.
        downloadDisposable?.dispose()
        // retry(1L) subscribes once more after the first error; a second error reaches onError.
        // Callbacks run on the main thread, which includes the file read and parsing.
        downloadDisposable = task.download()
            .retry(1L)
            .observeOn(AndroidSchedulers.mainThread())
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
                        val json = FileIOUtils.readFile2String(task.file())
                        val data = GsonUtils.fromJson<ArrayList<ServersListResponse>>(json, GsonUtils.getListType(ServersListResponse::class.java))
                        if (data.size > 1) {
                            // This is an ascending sort on prower as an Int. A non-numeric prower
                            // throws NumberFormatException, which the catch passes to error.
                            data.sortBy { it.prower?.toInt() }
                        }
                        // For example, son counts "3" and "5" give sumNum 8, and a null son list
                        // gives 0.
                        data.forEach {
                            var sum = 0
                            it.son?.forEach { son ->
                                sum += son.server_count.toInt()
                            }
                            it.sumNum = sum
                        }
                        LogUtils.d("------------获取的数据 = $data")
                        SettingsCache.clearServersJson()
                        SettingsCache.setServersJson(data.toJson())
                        var serversSum = 0
                        data.forEach {
                            // Every entry had sumNum set in the loop above, so the `!!` does not
                            // throw here.
                            serversSum += it.sumNum!!
                        }
                        SettingsCache.setServerJsonVersion(SettingsCache.versionInfo?.server_ver)
                        SettingsCache.serversSum = serversSum
                        // The file is deleted only on success; if parsing throws, it stays until
                        // the next download deletes it.
                        task.file().delete()
                        data.let(downLoadSuccess)
                    } catch (e: Exception) {
                        error(e)
                        e.printStackTrace()
                    }

                }
            )
    }


    /**
     * The game list
     */
    fun loadGameList(show: Boolean) {
        // The show flag is passed straight to the request helper along with gameListResult.
        request({ apiService.getGameList("gamelist") }, gameListResult, show)
    }

    /**
     * Chooses a game; the server answers with the chosen game
     */
    fun selectGame(id: String, show: Boolean) {
        // With no cached user, an empty token is sent.
        val token = SettingsCache.user?.token ?: ""
        request({ apiService.selectGame("selectgame", id, token) }, gameResult, show)
    }

    /**
     * The file is saved as servers_list.json in the app's external "Downloads" directory. The `!!`
     * throws when getExternalFilesDir returns null.
     */
    fun buildDownloadTask(context: Context) = Task(getServerUrl(),
        getServerUrl().getFileNameFromUrl(),
        "servers_list.json",
        context.getExternalFilesDir("Downloads")?.path!!)

    override fun onCleared() {
        super.onCleared()
        downloadDisposable?.dispose()
    }
}
