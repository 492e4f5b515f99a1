package com.selsarex.ttfly.ui.fragment.main

import android.net.TrafficStats
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Process
import androidx.fragment.app.createViewModelLazy
import com.google.gson.Gson
import com.gyf.immersionbar.ImmersionBar
import com.selsarex.ttfly.R
import com.selsarex.ttfly.app.base.BaseFragment
import com.selsarex.ttfly.app.ext.showMessageDoubleBtn
import com.selsarex.ttfly.app.ext.showMessageSingleBtn
import com.selsarex.ttfly.app.ext.toJson
import com.selsarex.ttfly.data.bean.IpLinesDetailResponse
import com.selsarex.ttfly.data.bean.LogoutEvent
import com.selsarex.ttfly.data.event.SuccessEvent
import com.selsarex.ttfly.databinding.FragmentHomeBinding
import com.selsarex.ttfly.net.util.formatSpeed
import com.selsarex.ttfly.util.SettingsCache
import com.selsarex.ttfly.viewmodel.request.RequestHomeFragmentViewModel
import com.selsarex.ttfly.viewmodel.request.RequestUserInfoViewModel
import com.selsarex.ttfly.viewmodel.state.ServersTabViewModel
import com.selsarex.ttfly.vpn.dto.V2rayConfig
import com.selsarex.ttfly.vpn.util.BroadcastSender
import com.selsarex.ttfly.vpn.util.IpLinesHolder
import com.selsarex.ttfly.vpn.viewmodel.MainViewModel
import kotlinx.android.synthetic.main.fragment_home.*
import me.hgj.jetpackmvvm.base.appContext
import me.hgj.jetpackmvvm.ext.nav
import me.hgj.jetpackmvvm.ext.navigateAction
import me.hgj.jetpackmvvm.ext.parseState
import me.hgj.jetpackmvvm.ext.view.clickNoRepeat
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.doAsync
import zlc.season.rxdownload4.file

/**
 * 首页：选择线路，连接/断开，显示延迟和网速
 */
class HomeFragment : BaseFragment<ServersTabViewModel, FragmentHomeBinding>() {

    private val requestHomeFragmentViewModel: RequestHomeFragmentViewModel by createViewModelLazy(
        RequestHomeFragmentViewModel::class, ViewModelStoreProvider1(ViewModelFragmentProvider1(this))
    )

    private val mainViewModel: MainViewModel by createViewModelLazy(
        MainViewModel::class, ViewModelStoreProvider2(ViewModelFragmentProvider2(this))
    )

    private val requestUserInfoViewModel: RequestUserInfoViewModel by createViewModelLazy(
        RequestUserInfoViewModel::class, ViewModelStoreProvider3(ViewModelFragmentProvider3(this))
    )

    private val mainStorage by lazy(MainStorageProvider)

    // 正在连接的线路，通道运行后测它的延迟
    private var connectedLine: IpLinesDetailResponse? = null

    private val speedHandler = Handler(Looper.getMainLooper())

    private var lastBytes = 0L

    // 每秒显示一次本应用的收发网速
    private val speedUpdate = object : Runnable {
        override fun run() {
            val bytes = TrafficStats.getUidRxBytes(Process.myUid()) + TrafficStats.getUidTxBytes(Process.myUid())
            textSpeed?.text = formatSpeed(bytes - lastBytes)
            lastBytes = bytes
            speedHandler.postDelayed(this, 1000)
        }
    }

    override fun getLayoutId(): Int = R.layout.fragment_home

    override fun initImmersionBar() {
        ImmersionBar.with(this).transparentStatusBar().statusBarDarkFont(false).titleBar(toolbar).init()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBus.getDefault().register(this)
        // Request results are observed once per fragment, so a recreated view does not replay the
        // last one (which would connect again)
        requestHomeFragmentViewModel.linesInfo.observe(this) {
            parseState(it, IpLinesLoadedHandler(this), IpLinesErrorHandler(this))
        }
        requestUserInfoViewModel.userInfoLiveData.observe(this) {
            parseState(it, UserInfoLoadedHandler(this), UserInfoErrorHandler(this))
        }
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    override fun onDestroyView() {
        speedHandler.removeCallbacks(speedUpdate)
        super.onDestroyView()
    }

    override fun initView(savedInstanceState: Bundle?) {
        showSelectedLine()
        layoutSelectServer.clickNoRepeat {
            nav().navigateAction(R.id.action_to_selectServersFragment)
        }
        textServersHistory.clickNoRepeat {
            nav().navigateAction(R.id.action_to_serversHistoryFragment)
        }
        textSelectGame.clickNoRepeat {
            nav().navigateAction(R.id.action_to_selectGameFragment)
        }
        btnConnect.clickNoRepeat {
            if (mainViewModel.isRunning.value == 31) {
                // 断开
                BroadcastSender.sendServiceBroadcast(appContext, 4, "")
            } else {
                connect()
            }
        }
    }

    override fun createObserver() {
        super.createObserver()
        mainViewModel.isRunning.observe(viewLifecycleOwner) {
            onTunnelState(it)
        }
        // 选了区域的线路后，不再用历史记录里选的线路
        appViewModel.servers.observe(viewLifecycleOwner) {
            appViewModel.ipLines.value = null
            showSelectedLine()
        }
    }

    override fun lazyLoadData() {
        // 询问通道状态，并刷新用户信息
        mainViewModel.registerMsgReceiver()
        requestUserInfoViewModel.getUserInfo(false)
    }

    // 历史记录里选的线路，或选中的区域线路；都没有时为全国随机
    private fun showSelectedLine() {
        val servers = appViewModel.servers.value
        textSelectedServer.text = appViewModel.ipLines.value?.name
            ?: if (servers.isNullOrEmpty()) "全国随机" else servers.joinToString("、") { it.areaname }
    }

    /**
     * 历史线路直接连接，否则按选中区域的 id 和数量向服务器要线路
     */
    private fun connect() {
        appViewModel.ipLines.value?.let {
            applyServerConfigFor(it)
            return
        }
        val servers = appViewModel.servers.value ?: arrayListOf()
        requestHomeFragmentViewModel.getLinesInfo(servers.joinToString(",") { it.id }, servers.size)
    }

    /**
     * 下载客户端配置，写入线路的地址、端口和密钥后保存为当前服务器，记入历史，再启动通道
     */
    fun applyServerConfigFor(line: IpLinesDetailResponse) {
        connectedLine = line
        textConnectStatus.text = "正在连接…"
        requestHomeFragmentViewModel.downloadConfigJson(requireContext(), { task ->
            val config = Gson().fromJson(task.file().readText(), V2rayConfig::class.java)
            config.outbounds.first { it.settings?.vnext != null }.apply {
                protocol = line.protocol
                settings?.vnext?.first()?.apply {
                    address = line.address
                    port = line.port.toInt()
                    users.first().id = line.key
                }
            }
            mainViewModel.addCustomServer(line.id, line.name, Gson().toJson(config))
            line.connectTime = System.currentTimeMillis().toString()
            IpLinesHolder.setConnectedServers(IpLinesHolder.getConnectedServers().apply { add(line) }.toJson())
            startTunnel()
        }, {
            textConnectStatus.text = "未连接"
            showMessageSingleBtn(message = "配置下载失败，请稍后重试")
        })
    }

    // 有选中的服务器配置才启动通道
    private fun startTunnel() {
        if (!mainStorage.decodeString("SELSAREX_SELECTED_SERVER").isNullOrEmpty()) {
            BroadcastSender.sendServiceBroadcast(appContext, 3, "")
        }
    }

    /**
     * 通道状态：31 运行中，其余为未连接；我的页面从 appViewModel 读同一状态
     */
    private fun onTunnelState(state: Int?) {
        appViewModel.isRunning.value = state
        speedHandler.removeCallbacks(speedUpdate)
        if (state == 31) {
            textConnectStatus.text = "已连接"
            btnConnect.text = "断开连接"
            connectedLine?.let { doAsync(task = PingTask(it.address, this)) }
            lastBytes = TrafficStats.getUidRxBytes(Process.myUid()) + TrafficStats.getUidTxBytes(Process.myUid())
            speedHandler.post(speedUpdate)
        } else {
            textConnectStatus.text = "未连接"
            btnConnect.text = getString(R.string.text_connect)
            textSpeed.text = ""
        }
    }

    /**
     * 套餐过期（-4）：去购买页
     */
    fun showExpiredPromptFor() {
        showMessageDoubleBtn(
            message = "您的套餐已过期，请购买套餐后再连接",
            positiveButtonText = getString(R.string.mine_go_purchase),
            positiveAction = {
                appViewModel.successEvent.value = SuccessEvent().apply {
                    success = true
                    item = 1
                }
            })
    }

    /**
     * 未实名认证（-27）：去实名认证
     */
    fun showVerifyPromptFor() {
        showMessageDoubleBtn(
            message = "根据国家相关规定，请先完成实名认证再连接",
            positiveButtonText = getString(R.string.text_verify),
            positiveAction = {
                nav().navigateAction(R.id.action_to_verifiedUserFragment)
            })
    }

    /**
     * 退出登录：断开通道，清除登录信息，重启到登录页
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLogoutEvent(event: LogoutEvent) {
        BroadcastSender.sendServiceBroadcast(appContext, 4, "")
        SettingsCache.logout()
        RelaunchOnDismiss()
    }

    companion object {
        fun newInstance() = HomeFragment()
    }
}
