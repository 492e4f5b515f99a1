/*
 * Holds main-screen VPN state: it stores a custom server configuration as the only entry in the
 * shared server list and tracks the service's running state through a broadcast round trip.
 * registerMsgReceiver sets isRunning to 12, registers for activity broadcasts and sends the
 * service key 1; each reply's key then replaces isRunning. onCleared unregisters the receiver, so
 * it expects registerMsgReceiver to have run.
 */
package com.selsarex.ttfly.vpn.viewmodel

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import com.blankj.utilcode.util.LogUtils
import com.google.gson.Gson
import com.tencent.mmkv.MMKV
import com.selsarex.ttfly.XApplication
import com.selsarex.ttfly.vpn.dto.EConfigType
import com.selsarex.ttfly.vpn.dto.ServerConfig
import com.selsarex.ttfly.vpn.dto.V2rayConfig
import com.selsarex.ttfly.vpn.util.BroadcastSender
import com.selsarex.ttfly.vpn.util.MmkvManager
import com.selsarex.ttfly.vpn.util.Utils

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

class MainViewModel(application: Application) : AndroidViewModel(application) {

    /** 应用主存储（MMKV），用于列表与选中项 */
    private val mainStorage by lazy {
        MMKV.mmkvWithID(
            "SELSAREX_MAIN",
            MMKV.MULTI_PROCESS_MODE
        )
    }

    /** 服务器 JSON 等原始数据存储 */
    private val serverRawStorage by lazy {
        MMKV.mmkvWithID(
            "SELSAREX_SERVER_RAW",
            MMKV.MULTI_PROCESS_MODE
        )
    }

    /** 当前缓存的服务器 GUID 列表 */
    private var serverList = MmkvManager.decodeServerList()

    /** 按 GUID 缓存的服务器配置 */
    private val serverConfigs = ConcurrentHashMap<String, ServerConfig>()

    /** VPN 运行状态 */
    val isRunning by lazy { MutableLiveData<Int>() }

    /** 服务器列表更新通知 */
    private val updateListAction by lazy { MutableLiveData<Int>() }

    /** 测试结果更新通知 */
    private val updateTestResultAction by lazy { MutableLiveData<String>() }

    /** TCPing 测试协程作用域 */

    private val tcpingTestScope by lazy { CoroutineScope(Dispatchers.IO) }

    /**
     * 接收发往 Activity 的状态广播，将其中的 key 写入 [isRunning]。
     */
    private val mMsgReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            // A null intent makes the key null, so isRunning becomes null. A missing extra gives
            // 0. Setting value directly works because a receiver registered without a handler runs
            // on the main thread.
            val key = intent?.getIntExtra("key", 0)
            isRunning.value = key
            LogUtils.d("----------mMsgReceiver.onReceive:${isRunning.value}")
        }
    }

    fun addCustomServer(guid: String, remarks: String,server: String) {
        val config = ServerConfig.create(EConfigType.CUSTOM).apply {
            // Malformed server JSON makes Gson throw here, before anything is stored.
            this.remarks = remarks
            this.fullConfig =
                Gson().fromJson(server, V2rayConfig::class.java)
        }
        val configGuid = MmkvManager.encodeServerConfig(guid, config)
        LogUtils.d("------原serverList = $serverList")
        // Runs only for a new GUID. Every existing server is removed, so the list ends with just
        // this entry, which also becomes the selection. Example: with [a, b], adding c leaves [c]
        // with c selected; adding a when the list is [a] skips this block. The loop walks a copy
        // so that removing from serverList does not disturb the iteration.
        if (!serverList.contains(configGuid)) {
            serverList.toList().forEach {
                MmkvManager.removeServer(it)
                serverList.remove(it)
            }
            serverList.add(configGuid)
            LogUtils.d("------添加后的serverList = $serverList")
            mainStorage?.encode(
                "SELSAREX_ANG_CONFIGS",
                Gson().toJson(serverList)
            )
            mainStorage?.encode("SELSAREX_SELECTED_SERVER", configGuid)
        }
        // The raw JSON and the in-memory config are written on every call, even when the GUID was
        // already listed.
        serverRawStorage?.encode(configGuid, server)
        serverConfigs.put(configGuid, config)
    }

    /**
     * 注册状态广播接收器，并通过 [BroadcastSender] 向服务发送广播。
     */
    fun registerMsgReceiver() {
        isRunning.value = 12
        getApplication<XApplication>().registerReceiver(mMsgReceiver, IntentFilter("com.selsarex.ttfly.action.activity"))
        BroadcastSender.sendServiceBroadcast(getApplication(), 1, "")
    }

    override fun onCleared() {
        getApplication<XApplication>().unregisterReceiver(mMsgReceiver)
        // Reading the lazy scope here creates it if it was never used. CoroutineScope adds a Job
        // when its context has none, so the cancel is always reached.
        tcpingTestScope.coroutineContext[Job]?.let { job ->
            job.cancel()
        }
        Utils.disposeAll()
        Log.i("com.selsarex.ttfly", "-------------Main ViewModel is cleared")
        super.onCleared()
    }

}
