/*
 * Shows the server regions with a "全国随机" entry placed first, lets the user pick one, and closes
 * once a new pick is published. On lazy load, loadCachedServers compares the server-side line
 * version with the cached one and fills the adapter from the cache when they match, otherwise
 * through downloadServersJson. A pick writes to IpLinesHolder and SettingsCache and then sets
 * appViewModel.servers, and the observer registered in createObserver reacts by navigating up.
 * Opening a region's child list navigates onward instead and publishes nothing.
 */
package com.selsarex.ttfly.ui.fragment.main

import android.os.Bundle
import android.view.LayoutInflater
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ToastUtils
import com.gyf.immersionbar.ImmersionBar
import com.selsarex.ttfly.R
import com.selsarex.ttfly.app.base.BaseFragment
import com.selsarex.ttfly.app.ext.initClose
import com.selsarex.ttfly.app.ext.initRecyclerView
import com.selsarex.ttfly.app.ext.isListNotEmpty
import com.selsarex.ttfly.app.ext.showMessageDoubleBtn
import com.selsarex.ttfly.app.ext.toJson
import com.selsarex.ttfly.util.SettingsCache
import com.selsarex.ttfly.data.bean.ServersListResponse
import com.selsarex.ttfly.data.bean.ServersSonResponse
import com.selsarex.ttfly.databinding.FragmentSelectServersBinding
import com.selsarex.ttfly.ui.adapter.ServersAllListAdapter
import com.selsarex.ttfly.viewmodel.request.RequestServersListViewModel
import com.selsarex.ttfly.vpn.util.IpLinesHolder
import kotlinx.android.synthetic.main.fragment_select_servers.*
import me.hgj.jetpackmvvm.base.appContext
import me.hgj.jetpackmvvm.ext.nav
import me.hgj.jetpackmvvm.ext.navigateAction
import me.hgj.jetpackmvvm.ext.view.clickNoRepeat

class SelectServersFragment : BaseFragment<RequestServersListViewModel, FragmentSelectServersBinding>() {
    /**
     * Downloads go through this fragment-scoped instance.
     */
    private val viewModel by viewModels<RequestServersListViewModel>()
    /**
     * Starts empty; setList in loadCachedServers and downloadServersJson replaces its contents.
     */
    private val serversAdapter by lazy { ServersAllListAdapter(arrayListOf()) }

    // The selection the page opened with: the shared value is seen again on each observe, and
    // only a newer selection closes the page
    private var openedWith: ArrayList<ServersSonResponse>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The observer compares by reference, so only a new list instance posted later closes the
        // page, even one with equal contents.
        openedWith = appViewModel.servers.value
    }

    override fun initImmersionBar() {
        // The status bar is transparent with light icons, and keyboardEnable lets the layout
        // adjust for the soft keyboard.
        val immersionBar = ImmersionBar.with(this).transparentStatusBar().statusBarDarkFont(false).keyboardEnable(true)
        immersionBar.titleBar(toolbar).init()
    }

    override fun createObserver() {
        super.createObserver()
        appViewModel.servers.observe(viewLifecycleOwner) { list ->
            LogUtils.d("-------selectservers-----收到线路，关闭本页面")
            // A null value is ignored, but an empty list still counts as a pick. If the page
            // opened holding list A, receiving A again is skipped, while the fresh arrayListOf()
            // from the random choice is a different instance and closes the page.
            if (list != null && list !== openedWith) {
                nav().navigateUp()
            }
        }
    }

    override fun getLayoutId(): Int = R.layout.fragment_select_servers

    override fun initView(savedInstanceState: Bundle?) {
        // Closing this way publishes nothing, so appViewModel.servers keeps whatever value it had.
        toolbar.initClose("选择线路") {
            // 返回
            nav().navigateUp()
        }
        // The header is added to listViewAll further down, so click positions include it and must
        // be offset before indexing the adapter.
        val headerView = LayoutInflater.from(activity).inflate(R.layout.view_servers_level_one_title, null)
        serversAdapter.setOnItemChildClickListener { adapter, view, position ->
            LogUtils.d("------------当前position = $position")
            LogUtils.d("------------当前listView.headerCount = ${listViewAll.headerCount}")
            when (view.id) {
                R.id.imageNextLevel -> {
                    // With one header, clicked position 1 maps to item 0, which is the inserted
                    // "全国随机" entry.
                    val item = serversAdapter.getItem(position - listViewAll.headerCount)
                    // The random entry is recognised by its name, the same string
                    // insertRandomServer assigns, not by its position.
                    if (item.areaname == "全国随机") {
                        LogUtils.d("------------点击了 position = $position, areaname = ${item.areaname}")
                        // Clearing the held lines and the saved selection, then posting an empty
                        // list, means no specific region is chosen; createObserver treats the
                        // non-null empty list as a result and leaves the page.
                        IpLinesHolder.clearCachedServers()
                        // 全国随机，只需要清除缓存就可以
                        SettingsCache.clearSelectServersList()
                        appViewModel.servers.value = arrayListOf()
                    } else {
                        // The arrow opens the region's child lines on another page and leaves
                        // appViewModel.servers untouched, so this page stays open.
                        if (item.son.isListNotEmpty()) {
                            val children = item.son
                            val bundle = Bundle()
                            bundle.putParcelableArrayList(
                                "servers_son_list",
                                children
                            )
                            bundle.putString("title", item.areaname)
                            nav().navigateAction(
                                R.id.action_tab_to_serversSonFragment,
                                bundle
                            )
                        } else {
                            ToastUtils.showShort(getString(R.string.text_no_lines))
                        }
                    }
                }

                // Tapping the row itself picks the whole region: all of its child lines are saved
                // as JSON and published together.
                R.id.layoutRandomConnection -> {
                    val item = serversAdapter.getItem(position - listViewAll.headerCount)
                    if (item.areaname == "全国随机") {
                        LogUtils.d("------------点击了 position = $position, areaname = ${item.areaname}")
                        IpLinesHolder.clearCachedServers()
                        // 全国随机，只需要清除缓存就可以
                        SettingsCache.clearSelectServersList()
                        // The observer in createObserver leaves the page
                        appViewModel.servers.value = arrayListOf()
                    } else {
                        val children = item.son
                        if (children.isListNotEmpty()) {
                            IpLinesHolder.clearCachedServers()
                            SettingsCache.setSelectServersList(children.toJson())
                            // Posting here triggers the observer in createObserver, which leaves
                            // the page.
                            appViewModel.servers.value = children
                        } else {
                            ToastUtils.showShort(getString(R.string.text_no_lines))
                        }
                    }
                }
            }
        }
        listViewAll.initRecyclerView(LinearLayoutManager(activity), serversAdapter)
        // With no item animator, setList replacements appear without change animations.
        listViewAll.itemAnimator = null
        listViewAll.addHeaderView(headerView)
        // Pull-to-refresh always downloads, skipping the version check done in loadCachedServers.
        refreshLayout.setOnRefreshListener {
            // 下载最新的线路json
            downloadServersJson()
        }
        layoutSearch.clickNoRepeat {
            nav().navigateAction(R.id.action_to_serverSearchFragment)
        }
    }

    override fun lazyLoadData() {
        super.lazyLoadData()
        loadCachedServers()
    }

    fun releaseResources() {

    }

    /**
     * 插入全国随机线路
     */
    private fun insertRandomServer(serversList: ArrayList<ServersListResponse>): ArrayList<ServersListResponse> {
        // The list is changed in place and the same instance is returned, so each call prepends
        // one more entry. downloadServersJson depends on this because it ignores the return value.
        val bean = ServersListResponse().apply { areaname = "全国随机" }
        serversList.add(0, bean)
        return serversList
    }

    private fun loadCachedServers() {
        // 判断本地缓存的线路版本和需要加载的线路版本是否一致，一致就加载缓存，否则重新下载
        val serverVersion = SettingsCache.versionInfo?.server_ver
        val localVersion = SettingsCache.serverJsonVersion
        LogUtils.i("服务器版本:${serverVersion}本地版本:${localVersion}")
        // If versionInfo is null, a non-null local version differs and forces a download. When
        // both are null, they count as equal and the cache is used.
        if (serverVersion != localVersion) {
            // 先从网络获取

            downloadServersJson()

        } else {
            // 版本一致，从缓存获取

            val serversList = SettingsCache.serversList
            LogUtils.d("-------------------获取缓存数据 = $serversList")

            // An empty cache also falls back to a download even when the versions match.
            if (serversList.isEmpty() || serversList.size <= 0) {
                downloadServersJson()
            } else {
                // The cached list gets the random entry prepended before it is shown.
                serversList.let { list ->
                    // 需要插入一个全国随机
                    serversAdapter.setList(insertRandomServer(list))
                }
            }

        }
    }

    /**
     * Runs when the versions differ, when the cache is empty, on pull-to-refresh, and on each
     * retry. Only the success path replaces the adapter contents.
     */
    private fun downloadServersJson() {
        // 下载最新的线路Json
        viewModel.downloadServers(appContext, { serversList ->
            // 需要插入一个全国随机
            insertRandomServer(serversList)
            // serversList already holds the random entry at index 0 because of the in-place insert
            // above.
            serversAdapter.setList(serversList)
            refreshLayout.finishRefresh()
            refreshLayout.finishRefreshWithNoMoreData()
        }, {
            // Both failure callbacks end the refresh and show the same retry dialog; confirming
            // calls downloadServersJson again, so repeated failures keep prompting.
            refreshLayout.finishRefresh(false)
            showMessageDoubleBtn(
                message = "数据下载失败，点击“确定”重试",
                positiveAction = {
                    // 重试
                    downloadServersJson()
                }
            )
        }) {
            refreshLayout.finishRefresh(false)
            showMessageDoubleBtn(
                message = "数据下载失败，点击“确定”重试",
                positiveAction = {
                    // 重试
                    downloadServersJson()
                }
            )
        }
    }
}
