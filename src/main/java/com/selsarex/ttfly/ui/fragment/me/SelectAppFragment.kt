/*
 * Shows a list of apps the user can tick and keeps the ticked set between visits. lazyLoadData
 * first tries the full app list cached under "all_apps_list". If that cache is empty or missing,
 * it asks the view model to load the apps, and the result comes back through the observer set up
 * in createObserver. displayAppList marks each item whose package is in the cached
 * "selected_apps_list" and fills the adapter. Clicks add or remove entries in selectedApps.
 * onDestroyView writes that list back to the cache and posts it to appViewModel.selectedApps.
 */
package com.selsarex.ttfly.ui.fragment.me

import android.os.Bundle
import android.view.View

import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager

import com.blankj.utilcode.util.ConvertUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.gyf.immersionbar.ImmersionBar
import com.selsarex.ttfly.R
import com.selsarex.ttfly.app.base.BaseFragment
import com.selsarex.ttfly.app.ext.initClose
import com.selsarex.ttfly.app.ext.initRecyclerView
import com.selsarex.ttfly.app.weight.SpaceItemDecoration
import com.selsarex.ttfly.util.AppCache
import com.selsarex.ttfly.data.bean.SelectAppBean
import com.selsarex.ttfly.databinding.FragmentSelectAppsBinding
import com.selsarex.ttfly.ui.adapter.SelectAppAdapter
import com.selsarex.ttfly.viewmodel.request.RequestSelectAppsViewModel

import kotlinx.android.synthetic.main.fragment_select_apps.*

import me.hgj.jetpackmvvm.ext.nav

/**
 * 选择应用界面
 *
 */
class SelectAppFragment : BaseFragment<RequestSelectAppsViewModel, FragmentSelectAppsBinding>() {

    /**
     * Starts empty; setList in displayAppList supplies the rows.
     */
    private val selectAppAdapter: SelectAppAdapter by lazy { SelectAppAdapter(arrayListOf()) }

    private val viewModel: RequestSelectAppsViewModel by viewModels()

    /**
     * Working selection: filled from the cache in displayAppList, changed by clicks, and saved in
     * onDestroyView.
     */
    private var selectedApps = mutableListOf<SelectAppBean>()

    private fun displayAppList(originalList: ArrayList<SelectAppBean>) {
        try {
            // If the cached object is not a list, this cast throws and the catch below handles it,
            // so the list is still shown, just with nothing ticked.
            val cache = AppCache.get(requireActivity()).getAsObject("selected_apps_list") as ArrayList<SelectAppBean>?
            if (cache != null && cache.size > 0) {
                selectedApps.addAll(cache)

                // Package names go into a set so each row is matched by package, not by object.
                // For example, a cached entry with package "x.y" ticks the loaded row with package
                // "x.y".
                val selectedAppPackageSet = hashSetOf<String>()
                selectedApps.forEach {
                    if (!selectedAppPackageSet.contains(it.package_ame)) {
                        selectedAppPackageSet.add(it.package_ame.toString())
                    }
                }
                originalList.forEach {
                    if (selectedAppPackageSet.contains(it.package_ame)) {
                        it.isChecked = true
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Runs after the try/catch, so the indicator is hidden and the list shown even when
        // reading the cache fails.
        progressIndicator.visibility = View.GONE
        selectAppAdapter.setList(originalList)
    }

    private fun toggleAppSelection(adapter: BaseQuickAdapter<*, *>, clickedView: View, i: Int) {
        // The row's state before the click decides whether this is an add or a remove.
        val appBean = selectAppAdapter.data[i]
        if (appBean.isChecked) {
            // 取消选择
            val iterator = selectedApps.iterator()
            // Removes every entry with the same package, so any duplicates are cleared too.
            while (iterator.hasNext()) {
                if (iterator.next().package_ame == appBean.package_ame) {
                    iterator.remove()
                }
            }
        } else {
            // 添加选择
            val selectItem = selectAppAdapter.getItem(i)
            selectedApps.add(selectItem)
        }

        // The adapter flips the row at position i to the opposite of its state before the click.
        selectAppAdapter.setItemChecked(!appBean.isChecked, i)
    }

    /**
     * Receives each result the view model posts.
     */
    private fun onAppsLoaded(list: ArrayList<SelectAppBean>) {
        // An empty load only hides the progress indicator.
        if (!list.isEmpty()) {
            displayAppList(list)
        } else {
            progressIndicator.visibility = View.GONE
        }
    }

    override fun initImmersionBar() {
        ImmersionBar.with(this).transparentStatusBar().statusBarDarkFont(false).keyboardEnable(true)
            .titleBar(toolbar).init()
    }

    override fun createObserver() {
        super.createObserver()
        // Tied to the view lifecycle, so no results reach a destroyed view.
        viewModel.selectAppsLiveData.observe(viewLifecycleOwner) {
            onAppsLoaded(it)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // A new ArrayList snapshot is cached and posted, so it is not the field itself.
        val selectedApps = arrayListOf<SelectAppBean>()
        selectedApps.addAll(this.selectedApps)

        // 缓存列表
        AppCache.get(requireActivity()).put("selected_apps_list", selectedApps)
        appViewModel.selectedApps.postValue(selectedApps)
    }

    override fun initView(savedInstanceState: Bundle?) {
        toolbar.initClose(
            getString(R.string.action_list_applications),
            onBack = { nav().navigateUp() }
        )
        apps_recyclerView.initRecyclerView(
            LinearLayoutManager(activity),
            selectAppAdapter
        ).addItemDecoration(SpaceItemDecoration(0, ConvertUtils.dp2px(2f), true))

        // 设置列表项操作
        selectAppAdapter.setOnItemClickListener { adapter, clickedView, i ->
            toggleAppSelection(adapter, clickedView, i)
        }
        // Stays visible until displayAppList or an empty load hides it.
        progressIndicator.visibility = View.VISIBLE
    }

    fun initListener() {}

    override fun lazyLoadData() {
        super.lazyLoadData()
        try {
            // A non-empty cached list skips loading. A miss or an exception falls back to
            // loadUserApps, whose result arrives through the observer.
            val cacheAllApps = AppCache.get(requireActivity()).getAsObject("all_apps_list") as ArrayList<SelectAppBean>?

            if (cacheAllApps != null && cacheAllApps.size > 0) {
                // 本地有缓存
                displayAppList(cacheAllApps)
            } else {
                viewModel.loadUserApps(activity)
            }
        } catch (e: Exception) {
            viewModel.loadUserApps(activity)
            e.printStackTrace()
        }
    }

    override fun getLayoutId(): Int = R.layout.fragment_select_apps
}
