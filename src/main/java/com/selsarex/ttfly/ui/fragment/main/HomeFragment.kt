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
import com.selsarex.ttfly.data.bean.ServersSonResponse
import com.selsarex.ttfly.data.event.SuccessEvent
import com.selsarex.ttfly.databinding.FragmentHomeBinding
import com.selsarex.ttfly.net.util.formatSpeed
import com.selsarex.ttfly.util.ConfigStore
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
import org.jetbrains.anko.doAsync
import zlc.season.rxdownload4.file

/**
 * Home tab: the selected line, connect and disconnect, the line's latency and the traffic speed.
 */
class HomeFragment : BaseFragment<ServersTabViewModel, FragmentHomeBinding>() {

    private val requestHomeFragmentViewModel: RequestHomeFragmentViewModel by createViewModelLazy(
        RequestHomeFragmentViewModel::class, ViewModelStoreProvider(ViewModelFragmentProvider(this))
    )

    private val mainViewModel: MainViewModel by createViewModelLazy(
        MainViewModel::class, ViewModelStoreProvider(ViewModelFragmentProvider(this))
    )

    private val requestUserInfoViewModel: RequestUserInfoViewModel by createViewModelLazy(
        RequestUserInfoViewModel::class, ViewModelStoreProvider(ViewModelFragmentProvider(this))
    )

    private val mainStorage by lazy(MainStorageProvider)

    private val settingsStorage by lazy(SettingsStorageProvider)

    // The region lines last taken in: the shared value is seen again on each observe
    private var regionLines: ArrayList<ServersSonResponse>? = null

    // The line being connected; its latency is measured once the tunnel runs
    private var connectedLine: IpLinesDetailResponse? = null

    /**
     * The main looper lets speedUpdate write to the views.
     */
    private val speedHandler = Handler(Looper.getMainLooper())

    private var lastBytes = 0L

    // Shows the app's traffic (received and sent) per second
    private val speedUpdate = object : Runnable {
        override fun run() {
            val bytes = trafficBytes()
            textSpeed?.text = formatSpeed(bytes - lastBytes)
            lastBytes = bytes
            // Re-posts itself every second until onTunnelState or onDestroyView removes it;
            // 2,048,000 more bytes in a second shows "1.95 MB/s".
            speedHandler.postDelayed(this, 1000)
        }
    }

    override fun getLayoutId(): Int = R.layout.fragment_home

    override fun initImmersionBar() {
        ImmersionBar.with(this).transparentStatusBar().statusBarDarkFont(false).titleBar(toolbar).init()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read before observing, so the first delivery of the same list does not clear a line
        // picked from the history.
        regionLines = appViewModel.servers.value
        // Request results are observed once per fragment, so a recreated view does not replay the
        // last one (which would connect again)
        requestHomeFragmentViewModel.linesInfo.observe(this) {
            parseState(it, IpLinesLoadedHandler(this), IpLinesErrorHandler(this))
        }
        requestUserInfoViewModel.userInfoLiveData.observe(this) {
            parseState(it, UserInfoLoadedHandler(this), UserInfoErrorHandler(this))
        }
    }

    override fun onDestroyView() {
        // Stops the ticking before the view goes, since the runnable writes to textSpeed.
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
            // Any state but 31 connects, including null before the tunnel has reported.
            if (mainViewModel.isRunning.value == 31) {
                // Stop
                BroadcastSender.sendServiceBroadcast(appContext, 4, "")
            } else {
                connect()
            }
        }
    }

    override fun createObserver() {
        super.createObserver()
        // Observed with the view's lifecycle, so a recreated view gets the current state at once.
        mainViewModel.isRunning.observe(viewLifecycleOwner) {
            onTunnelState(it)
        }
        // Lines picked by region replace a line picked from the history
        appViewModel.servers.observe(viewLifecycleOwner) {
            // Compared by identity, so only a newly set list counts as a new region choice, not an
            // equal one.
            if (it !== regionLines) {
                regionLines = it
                // Drops the history line, so the regions are shown and used on the next connect.
                appViewModel.ipLines.value = null
                showSelectedLine()
            }
        }
    }

    override fun lazyLoadData() {
        // Asks the tunnel for its state, and refreshes the user
        mainViewModel.registerMsgReceiver()
        requestUserInfoViewModel.getUserInfo(false)
    }

    // The line picked from the history, else the lines picked by region, else nationwide random
    private fun showSelectedLine() {
        // A history line's name wins; a null or empty region list shows "全国随机".
        val servers = appViewModel.servers.value
        textSelectedServer.text = appViewModel.ipLines.value?.name
            ?: if (servers.isNullOrEmpty()) "全国随机" else servers.joinToString("、") { it.areaname }
    }

    /**
     * A line from the history is used as it is; otherwise the server is asked for lines of the
     * selected ones (their ids and count).
     */
    private fun connect() {
        // Returning here skips the line request.
        appViewModel.ipLines.value?.let {
            applyServerConfigFor(it)
            return
        }
        // No regions sends an empty id string and 0; regions with ids "3" and "7" send "3,7" and
        // 2.
        val servers = appViewModel.servers.value ?: arrayListOf()
        requestHomeFragmentViewModel.getLinesInfo(servers.joinToString(",") { it.id }, servers.size)
    }

    /**
     * Downloads the client config, puts the line's address, port and key into it, stores it as the
     * selected server, adds the line to the history and starts the tunnel.
     */
    fun applyServerConfigFor(line: IpLinesDetailResponse) {
        // Kept so onTunnelState can ping this line once the state reaches 31.
        connectedLine = line
        textConnectStatus.text = "正在连接…"
        requestHomeFragmentViewModel.downloadConfigJson(requireContext(), { task ->
            val config = Gson().fromJson(task.file().readText(), V2rayConfig::class.java)
            // Throws when no outbound has vnext; only the first such outbound is changed.
            config.outbounds.first { it.settings?.vnext != null }.apply {
                protocol = line.protocol
                settings?.vnext?.first()?.apply {
                    address = line.address
                    // A port that is not a number throws here.
                    port = line.port.toInt()
                    // Only the first server and its first user take the line's values; the rest
                    // stay as downloaded.
                    users.first().id = line.key
                }
            }
            mainViewModel.addCustomServer(line.id, line.name, Gson().toJson(config))
            // Epoch milliseconds, stored as a string.
            line.connectTime = System.currentTimeMillis().toString()
            // The line is appended to the stored history, which is saved back as JSON.
            IpLinesHolder.setConnectedServers(IpLinesHolder.getConnectedServers().apply { add(line) }.toJson())
            startTunnel()
        }, {
            textConnectStatus.text = "未连接"
            showMessageSingleBtn(message = "配置下载失败，请稍后重试")
        })
    }

    // The tunnel is started only with a selected server stored
    private fun startTunnel() {
        // Without a stored selected server, nothing starts and the status stays "正在连接…".
        if (!mainStorage.decodeString("SELSAREX_SELECTED_SERVER").isNullOrEmpty()) {
            // The per-app choice, under the keys the tunnel reads (SettingsViewModel's)
            settingsStorage.encode("pref_per_app_proxy", ConfigStore.getAppSelectionEnabled())
            settingsStorage.encode("pref_per_app_proxy_set", ConfigStore.getAllowedAppsPackageNames().toSet())
            BroadcastSender.sendServiceBroadcast(appContext, 3, "")
        }
    }

    /**
     * Tunnel state: 31 running, anything else not connected. The mine tab reads it from appViewModel.
     */
    private fun onTunnelState(state: Int?) {
        // Published before the view updates, so the mine tab sees every state, null included.
        appViewModel.isRunning.value = state
        // Removed on every state, so a repeated 31 does not queue a second ticker.
        speedHandler.removeCallbacks(speedUpdate)
        if (state == 31) {
            textConnectStatus.text = "已连接"
            btnConnect.text = "断开连接"
            // connectedLine is null when the tunnel was already running before this fragment
            // connected; no ping is sent then.
            connectedLine?.let { doAsync(task = PingTask(it.address, this)) }
            // Resetting the baseline makes the first reading cover only the time since the tunnel
            // started.
            lastBytes = trafficBytes()
            speedHandler.post(speedUpdate)
        } else {
            textConnectStatus.text = "未连接"
            btnConnect.text = getString(R.string.text_connect)
            textSpeed.text = ""
            textSelectedServerBriefResult.text = ""
        }
    }

    /**
     * Counts this app's uid in both directions; where stats are unsupported, each call returns -1,
     * so the difference stays 0.
     */
    private fun trafficBytes() = TrafficStats.getUidRxBytes(Process.myUid()) + TrafficStats.getUidTxBytes(Process.myUid())

    /**
     * Plan expired (-4): leads to the purchase tab.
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
     * Identity not verified (-27): leads to the identity check.
     */
    fun showVerifyPromptFor() {
        showMessageDoubleBtn(
            message = "根据国家相关规定，请先完成实名认证再连接",
            positiveButtonText = getString(R.string.text_verify),
            positiveAction = {
                nav().navigateAction(R.id.action_to_verifiedUserFragment)
            })
    }

    companion object {
        fun newInstance() = HomeFragment()
    }
}
