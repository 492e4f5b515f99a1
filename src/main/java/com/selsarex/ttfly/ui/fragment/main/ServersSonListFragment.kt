/*
 * Shows a list of sub-servers passed in through the fragment arguments and lets the user tick some
 * of them to save as the selection. initView reads the title and list, sorts the list by prower,
 * binds it to the adapter and handles ticks. Ticking an item sets up a "完成" toolbar action that
 * collects the checked items, stores them and goes back. onDestroyView clears every check flag.
 */
package com.selsarex.ttfly.ui.fragment.main

import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import com.blankj.utilcode.util.LogUtils
import com.gyf.immersionbar.ImmersionBar
import com.selsarex.ttfly.R
import com.selsarex.ttfly.app.base.BaseFragment
import com.selsarex.ttfly.app.ext.initClose
import com.selsarex.ttfly.app.ext.initRecyclerView
import com.selsarex.ttfly.app.ext.setRightText
import com.selsarex.ttfly.app.ext.toJson
import com.selsarex.ttfly.util.SettingsCache
import com.selsarex.ttfly.data.bean.ServersSonResponse
import com.selsarex.ttfly.databinding.FragmentSonServersBinding
import com.selsarex.ttfly.ui.adapter.ServersSonAdapter
import com.selsarex.ttfly.viewmodel.request.RequestServersListViewModel
import com.selsarex.ttfly.vpn.util.IpLinesHolder
import kotlin.comparisons.compareValues
import kotlinx.android.synthetic.main.fragment_son_servers.*
import me.hgj.jetpackmvvm.ext.nav

class ServersSonListFragment : BaseFragment<RequestServersListViewModel, FragmentSonServersBinding>() {

    /**
     * The adapter belongs to the fragment rather than its view, so its items stay with it when the
     * view is recreated.
     */
    private val adapter by lazy {
        ServersSonAdapter(arrayListOf())
    }

    override fun initImmersionBar() {
        //设置沉浸式样式
        ImmersionBar.with(this)
            .transparentStatusBar()
            .statusBarDarkFont(false)
            .titleBar(toolbar)
            .init()
    }

    override fun onDestroyView() {
        // Without this reset, items ticked before the view was destroyed would show as checked
        // again on return.
        adapter.data.forEach {
            it.isChecked = false
        }
        super.onDestroyView()
    }

    override fun initView(savedInstanceState: Bundle?) {
        if (arguments != null) {
            // If arguments exist, "title" must be in them, or the !! throws NullPointerException.
            val title = arguments?.getString("title")!!
            toolbar.initClose(
                title,
                backImg = R.drawable.selector_ic_back_white
            ) {
                nav().navigateUp()
            }
            var list = arguments?.getParcelableArrayList<ServersSonResponse>("servers_son_list")
            if (list != null && list.size > 1) {
                // Sorted in ascending order by prower as an Int, so 3 comes before 10.
                list.sortWith(PowerComparator())
            }
            adapter.setList(list)
        }
        // 下拉刷新
        refreshLayout.setOnRefreshListener {
            // Ends the pull-to-refresh at once without reloading the list.
            refreshLayout.finishRefresh()
        }
        listServers.initRecyclerView(
            LinearLayoutManager(activity),
            adapter
        )
        listServers.setItemAnimator(null)
        adapter.setOnItemChildClickListener { ad, view, position ->
            val serversSonResponse = adapter.getItem(position)
            when (view.id) {
                R.id.checkbox_server, R.id.layoutRandomConnection -> {
                    val isChecked = serversSonResponse.isChecked
                    adapter.setItemChecked(!isChecked, position)
                    // The action is set only when an item becomes checked; unticking leaves it in
                    // place, so it gathers whatever is checked when it is tapped, which may be
                    // nothing.
                    if (!isChecked) {
                        toolbar.setRightText("完成") {
                            val selectList = arrayListOf<ServersSonResponse>()
                            for (item in adapter.data) {
                                if (item.isChecked) {
                                    selectList.add(item)
                                }
                            }
                            LogUtils.d("---------------selectList = $selectList")
                            // Clears the holder's cached servers, stores the selection as JSON,
                            // publishes it to appViewModel.servers, then navigates up.
                            IpLinesHolder.clearCachedServers()
                            SettingsCache.setSelectServersList(selectList.toJson())
                            appViewModel.servers.value = selectList
                            nav().navigateUp()
                        }
                    }

                }
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_son_servers
    }

    override fun initData() {

    }

    /**
     * 服务器列表排序
     */
    private class PowerComparator : Comparator<ServersSonResponse> {
        override fun compare(o1: ServersSonResponse, o2: ServersSonResponse): Int {
            return compareValues(o1.prower.toInt(), o2.prower.toInt())
        }
    }

}
