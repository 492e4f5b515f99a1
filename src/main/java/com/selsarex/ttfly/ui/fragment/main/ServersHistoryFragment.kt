/*
 * Shows a list of previously used server lines and lets the user switch back to one. initView sets
 * up the toolbar, the list and its click handler, and shows the progress bar. lazyLoadData asks
 * the view model for the history, and the observer registered in createObserver hands each result
 * to updateHistory. Picking an entry writes it to appViewModel.ipLines and navigates back.
 */
package com.selsarex.ttfly.ui.fragment.main

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ConvertUtils
import com.gyf.immersionbar.ImmersionBar
import com.selsarex.ttfly.R
import com.selsarex.ttfly.app.base.BaseFragment
import com.selsarex.ttfly.app.ext.initRecyclerView
import com.selsarex.ttfly.app.ext.initClose
import com.selsarex.ttfly.app.weight.SpaceItemDecoration
import com.selsarex.ttfly.data.bean.IpLinesDetailResponse
import com.selsarex.ttfly.databinding.FragmentSelectAppsBinding
import com.selsarex.ttfly.ui.adapter.ServersHistoryAdapter
import com.selsarex.ttfly.viewmodel.request.RequestHistoryViewModel
import me.hgj.jetpackmvvm.ext.nav

class ServersHistoryFragment : BaseFragment<RequestHistoryViewModel, FragmentSelectAppsBinding>() {

    /**
     * Starts with an empty list and receives rows only through setList in updateHistory.
     */
    private val historyAdapter: ServersHistoryAdapter by lazy { ServersHistoryAdapter(ArrayList()) }

    /**
     * This fragment-scoped instance is both the one loaded in lazyLoadData and the one observed in
     * createObserver.
     */
    private val requestHistoryViewModel: RequestHistoryViewModel by viewModels()


    override fun initImmersionBar() {
        val bar = ImmersionBar.with(this)
            .transparentStatusBar()
            .statusBarDarkFont(false)
            .keyboardEnable(true)
        // Pads the toolbar so it sits below the transparent status bar.
        bar.titleBar(view?.findViewById<View>(R.id.toolbar)).init()
    }

    override fun createObserver() {
        super.createObserver()
        requestHistoryViewModel.historyLiveData.observe(viewLifecycleOwner) {
            updateHistory(it)
        }
    }

    private fun updateHistory(history: ArrayList<IpLinesDetailResponse>) {
        // On an empty result the adapter keeps whatever list it already had, and only the empty
        // tip is shown.
        if(history.isNotEmpty()){
            historyAdapter.setList(history)
            view!!.findViewById<LinearLayout>(R.id.layoutFavoriteServerEmptyTip).visibility = View.GONE
        }else{
            view!!.findViewById<LinearLayout>(R.id.layoutFavoriteServerEmptyTip).visibility = View.VISIBLE
        }
        // Hidden on both paths, so the spinner shown in initView ends after the first result.
        view!!.findViewById<ProgressBar>(R.id.progressIndicator).visibility = View.GONE
    }

    override fun initView(savedInstanceState: Bundle?) {
        view!!.findViewById<Toolbar>(R.id.toolbar).run {
            initClose("历史记录") { nav().navigateUp() }
        }

        view!!.findViewById<RecyclerView>(R.id.apps_recyclerView).run {
            initRecyclerView(LinearLayoutManager(activity), historyAdapter)
                .addItemDecoration(SpaceItemDecoration(0, ConvertUtils.dp2px(2f), true))
        }

        // Stays visible until updateHistory runs.
        view!!.findViewById<ProgressBar>(R.id.progressIndicator).visibility = View.VISIBLE
        historyAdapter.setOnItemChildClickListener { adapter, view, position ->
            if (view.id == R.id.btn_change){
                LogUtils.d("-------切换的线路${historyAdapter.getItem(position)}")
                // The chosen entry is stored before navigating up.
                appViewModel.ipLines.value = historyAdapter.getItem(position)
                nav().navigateUp()
            }
        }
    }

    override fun lazyLoadData() {
        super.lazyLoadData()
        // Results come back through historyLiveData, observed in createObserver.
        requestHistoryViewModel.loadHistory()
    }

    override fun getLayoutId() = R.layout.fragment_select_apps

}
