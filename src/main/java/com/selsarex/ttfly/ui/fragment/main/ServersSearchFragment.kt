/*
 * Lets the user search server entries by area name and pick some of them. When the view is set up,
 * a flat list of child entries is built from the cached server groups, or from a download when the
 * cache is empty; a failed download shows a retry dialog. Each edit of the search text reruns the
 * filter over that flat list, sorts the matches by id and hands them to the adapter. Checking an
 * entry puts a "完成" action in the toolbar that saves the checked entries and publishes them before
 * navigating back.
 */
package com.selsarex.ttfly.ui.fragment.main

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import com.blankj.utilcode.util.LogUtils
import com.gyf.immersionbar.ImmersionBar
import com.selsarex.ttfly.R
import com.selsarex.ttfly.app.base.BaseFragment
import com.selsarex.ttfly.app.ext.initClose
import com.selsarex.ttfly.app.ext.initRecyclerView
import com.selsarex.ttfly.app.ext.setRightText
import com.selsarex.ttfly.app.ext.showMessageDoubleBtn
import com.selsarex.ttfly.app.ext.toJson
import com.selsarex.ttfly.util.SettingsCache
import com.selsarex.ttfly.data.bean.ServersListResponse
import com.selsarex.ttfly.data.bean.ServersSonResponse
import com.selsarex.ttfly.databinding.FragmentSearchServersBinding
import com.selsarex.ttfly.ui.adapter.ServersSonAdapter
import com.selsarex.ttfly.viewmodel.request.RequestServersListViewModel
import kotlinx.android.synthetic.main.fragment_search_servers.*
import me.hgj.jetpackmvvm.base.appContext
import me.hgj.jetpackmvvm.ext.nav
import me.hgj.jetpackmvvm.ext.view.clickNoRepeat

class ServersSearchFragment : BaseFragment<RequestServersListViewModel, FragmentSearchServersBinding>() {

    /**
     * Parent groups: replaced by the cached list in loadServers or refilled by a download.
     */
    private var serverList = mutableListOf<ServersListResponse>()
    /**
     * The son entries of every group in serverList, in one list; filterServers searches only this
     * list.
     */
    private val allDetailList = mutableListOf<ServersSonResponse>()
    /**
     * Reused by every search, which clears it, refills it, sorts it and passes it to sonAdapter.
     */
    private val searchResults = mutableListOf<ServersSonResponse>()

    /**
     * Sorts search results in ascending order of id after toInt.
     */
    class IdComparator : Comparator<ServersSonResponse> {
        override fun compare(o1: ServersSonResponse, o2: ServersSonResponse): Int {
            return o1.id.toInt().compareTo(o2.id.toInt())
        }
    }

    /**
     * 下载链接数据
     */
    private fun downloadServersJson() {
        // Takes three callbacks: one for success, then two failure paths. Both failure paths show
        // the same dialog, and its confirm button calls this method again, so the user can retry
        // until a download succeeds.
        viewModel.downloadServers(
            appContext,
            {
                // The download result replaces the list, and the searched details are built from it.
                serverList.clear()
                serverList.addAll(it)
                // A group whose son is null adds nothing.
                it.forEach { response -> allDetailList.addAll(response.son ?: emptyList()) }
            },
            {
                showMessageDoubleBtn(
                    message = "数据下载失败，点击“确定”重试",
                    positiveAction = { downloadServersJson() }
                )
            },
            {
                showMessageDoubleBtn(
                    message = "数据下载失败，点击“确定”重试",
                    positiveAction = { downloadServersJson() }
                )
            }
        )
    }

    /**
     * 过滤、加载关键词匹配的结果
     */
    private fun filterServers(searchTxt: String) {
        searchResults.clear()
        allDetailList.forEach { detail ->
            if (searchTxt.contains(" ") || searchTxt.contains(Regex("\\s"))) {
                // 分词搜索
                val keywordArray = searchTxt.split(Regex("\\s+"))
                // Text that contains whitespace is split into words, and an entry matches if its
                // area name contains any non-empty word. For example, " Tokyo Osaka" splits into
                // ["", "Tokyo", "Osaka"], and the empty word is skipped.
                keywordArray.forEach { keyword ->
                    if (keyword.isNotEmpty() && detail.areaname.contains(keyword)) {
                        // An entry that matches several words is still added only once.
                        if (!searchResults.contains(detail)) {
                            searchResults.add(detail)
                        }
                    }
                }
            } else {
                // 关键词
                if (detail.areaname.contains(searchTxt)) {
                    // Without whitespace the whole text must appear in the area name, and case
                    // matters because contains is called without ignoreCase.
                    searchResults.add(detail)
                }
            }
        }

        if (searchResults.isNotEmpty()) {
            if (searchResults.size > 1) {
                searchResults.sortWith(IdComparator())
            }

            serversSearchResultList.visibility = View.VISIBLE
            sonAdapter.setList(searchResults)
            // INVISIBLE hides the empty layout but keeps its space, while GONE on the list removes
            // it from the layout.
            layoutSearchResultEmpty.visibility = View.INVISIBLE
        } else {
            serversSearchResultList.visibility = View.GONE
            layoutSearchResultEmpty.visibility = View.VISIBLE
        }

    }

    /**
     * 搜索结果列表的线路 Adapter
     */
    private val sonAdapter: ServersSonAdapter by lazy {
        ServersSonAdapter(arrayListOf())
    }

    private val viewModel: RequestServersListViewModel by viewModels()

    override fun getLayoutId() = R.layout.fragment_search_servers


    override fun initImmersionBar() {
        ImmersionBar.with(this).apply {
            transparentStatusBar()
            statusBarDarkFont(false)
            keyboardEnable(true)
            titleBar(toolbar)
        }.init()
    }

    private fun loadServers() {
        // The cached groups are used when present, so no download is made.
        serverList = SettingsCache.serversList

        LogUtils.d("-------------------获取缓存数据 = $serverList")

        if (serverList.isNotEmpty()) {
            allDetailList.clear()
            serverList.forEach { response ->
                allDetailList.addAll(response.son ?: emptyList())
            }
            LogUtils.d("-------------------获取allDetailList = $allDetailList")
        } else {
            // Here allDetailList stays empty until the download's success callback fills it.
            downloadServersJson()
        }

    }

    override fun initView(savedInstanceState: Bundle?) {

        toolbar.initClose(
            "搜索线路",
            onBack = { nav().navigateUp() },
        )

        textCancel.clickNoRepeat {
            nav().navigateUp()
        }

        // Servers are loaded before the adapter is attached; an empty cache is filled by a download.
        loadServers()

        serversSearchResultList.initRecyclerView(
            LinearLayoutManager(activity),
            sonAdapter
        )
        serversSearchResultList.itemAnimator = null

        // Filtering runs after every edit, so results follow each keystroke.
        textSearchKeyword.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                if (s.isNotEmpty()) {
                    filterServers(s.toString())
                } else {
                    // Clearing the text only swaps which views are visible; searchResults and the
                    // adapter's items are left as they were.
                    serversSearchResultList.visibility = View.GONE
                    layoutSearchResultEmpty.visibility = View.VISIBLE
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })

        // Tapping the checkbox or the row layout flips that entry's checked state.
        sonAdapter.setOnItemChildClickListener { _, view, position ->
            val item = sonAdapter.getItem(position)

            when (view.id) {
                R.id.checkbox_server, R.id.layoutRandomConnection -> {
                    val isChecked = item.isChecked
                    sonAdapter.setItemChecked(!isChecked, position)

                    // The toolbar action is set when an entry is checked. It reads the checked
                    // states only when tapped, so entries toggled later are still counted.
                    if (!isChecked) {
                        toolbar.setRightText(
                            "完成"
                        ) {
                            val selectedList = arrayListOf<ServersSonResponse>()
                            // Selection is collected from the entries the adapter holds when "完成"
                            // is tapped, which are the latest search results and not all of
                            // allDetailList.
                            sonAdapter.data.forEach {response ->
                                if (response.isChecked) {
                                    selectedList.add(response)
                                }
                            }

                            // The selection is stored as JSON and then published through
                            // appViewModel before the fragment navigates back.
                            SettingsCache.setSelectServersList(selectedList.toJson())

                            // 更新选中的链接数据列表
                            appViewModel.servers.value = selectedList

                            nav().navigateUp()
                        }
                    }
                }
            }
        }

    }

    override fun initData() {

    }


}
