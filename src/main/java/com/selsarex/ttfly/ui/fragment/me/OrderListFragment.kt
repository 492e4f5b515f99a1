/*
 * Shows a paged list of purchase records, loading pages through RequestOrderListViewModel and
 * observing its orderList LiveData. Pull-to-refresh, load-more, the initial load and the
 * LoadService retry all set page and refreshing, then call getOrderList. The observer reads those
 * two fields to choose between replacing and appending rows, and to choose which
 * SmartRefreshLayout finish call to make. Tapping a row navigates to the order detail screen with
 * that row's fields in a Bundle.
 */
package com.selsarex.ttfly.ui.fragment.me

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.ConvertUtils
import com.gyf.immersionbar.ImmersionBar
import com.kingja.loadsir.core.LoadService
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.selsarex.ttfly.R
import com.selsarex.ttfly.app.base.BaseFragment
import com.selsarex.ttfly.app.ext.bindLoadService
import com.selsarex.ttfly.app.ext.initClose
import com.selsarex.ttfly.app.ext.initRecyclerView
import com.selsarex.ttfly.app.ext.showEmpty
import com.selsarex.ttfly.app.ext.showError
import com.selsarex.ttfly.app.ext.showLoading
import com.selsarex.ttfly.app.weight.SpaceItemDecoration
import com.selsarex.ttfly.databinding.FragmentOrderListBinding
import com.selsarex.ttfly.ui.adapter.OrderListAdapter
import com.selsarex.ttfly.viewmodel.request.RequestOrderListViewModel
import me.hgj.jetpackmvvm.ext.nav
import me.hgj.jetpackmvvm.ext.navigateAction
import me.hgj.jetpackmvvm.ext.parseState

class OrderListFragment : BaseFragment<RequestOrderListViewModel,FragmentOrderListBinding>() {

    /**
     * Assigned in initView; the retry lambda refers to it from inside its own initializer.
     */
    private lateinit var loadService: LoadService<Any>

    /**
     * True when the next result should replace the list and close a refresh, false when it should
     * append and close a load-more.
     */
    private var refreshing = true
    /**
     * The page number the next load-more requests; each successful result advances it by one.
     */
    private var page = 1

    private val viewModel by viewModels<RequestOrderListViewModel>()

    /**
     * Starts empty and is filled only by the observer.
     */
    private val orderAdapter: OrderListAdapter by lazy { OrderListAdapter(arrayListOf()) }

    /**
     *   状态栏相关样式设置
     */
    override fun initImmersionBar() {
        // Makes the status bar transparent with light icons and offsets the toolbar below it.
        ImmersionBar.with(this).transparentStatusBar().statusBarDarkFont(false).keyboardEnable(true)
            .titleBar(view?.findViewById<View>(R.id.toolbar)).init()
    }

    override fun createObserver() {
        super.createObserver()
        // A rebuilt view skips the page an earlier view took in, which would count it again
        val handled = viewModel.orderList.value
        viewModel.orderList.observe(viewLifecycleOwner, Observer { resultState ->
            if (resultState === handled) return@Observer
            parseState(resultState, {
                // This runs on every success, including an empty result. After a refresh of page 1
                // the value is 2, ready for the first load-more.
                page += 1
                // A success with zero total or no rows shows the empty state, whether it came from
                // a refresh or a load-more.
                if (it.total.toInt() > 0 && it.data.isNotEmpty()) {
                    loadService.showSuccess()
                    if (refreshing) {
                        orderAdapter.setList(it.data)
                        requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
                        // The first page already holds everything, e.g. total 5 with 5 rows, so
                        // later load-more attempts are disabled.
                        if(it.total.toInt() == it.data.size){
                            requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefreshWithNoMoreData()
                        }
                    } else {
                        orderAdapter.addData(it.data)
                        // Compares the accumulated row count with the server total. For example,
                        // 20 rows plus 5 new ones against a total of 25 gives 25 >= 25, so there
                        // is no more data.
                        if(orderAdapter.itemCount >= it.total.toInt()){
                            requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMoreWithNoMoreData()
                        }else{
                            requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMore()
                        }
                    }
                } else {
                    loadService.showEmpty()
                }
            }, {
                // A failure leaves page unchanged, so the next load-more asks for the same page
                // again.
                loadService.showError(it.errorMsg)
                if (refreshing) {
                    // Passing false marks the refresh as failed instead of successful.
                    requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh(false)
                } else {
                    requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMore(false)
                }
            })
        })
    }

    override fun initView(savedInstanceState: Bundle?) {
        // The retry callback restarts from page 1, replacing the list (also after a failed
        // load-more); it passes true to the fetch, unlike the other calls.
        loadService = requireView().findViewById<View>(R.id.refreshLayout).bindLoadService{
            loadService.showLoading()
            page = 1
            refreshing = true
            viewModel.getOrderList(page,true)
        }

        //初始化 toolbar
        requireView().findViewById<Toolbar>(R.id.toolbar).initClose(getString(R.string.mine_purchase_records)) {
            nav().navigateUp()
        }
        //初始化 recyclerView
        requireView().findViewById<RecyclerView>(R.id.recyclerView).initRecyclerView(LinearLayoutManager(activity),orderAdapter).addItemDecoration(
            SpaceItemDecoration(
                0,
                ConvertUtils.dp2px(12.0f),
                true
            )
        )
        //触发刷新
        requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            // Refresh restarts at page 1; the observer then replaces the list.
            page = 1
            refreshing = true
            viewModel.getOrderList(page,false)
        }
        //触发加载更多
        requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnLoadMoreListener {
            // page is not changed here, so load-more requests the value the last success left.
            refreshing = false
            viewModel.getOrderList(page,false)
        }
        //点击选项
        orderAdapter.setOnItemClickListener { _, _, position ->
            nav().navigateAction(
                R.id.action_to_orderDetailFragment,
                Bundle().apply {
                    // Every field is read from the adapter's current data at the tapped position.
                    putString("orderNo",orderAdapter.data[position].orderno)
                    putString("orderTime",orderAdapter.data[position].createtime)
                    putString("orderType",orderAdapter.data[position].channel)
                    putString("orderNoWay",orderAdapter.data[position].payno)
                    putString("rechargeTime",orderAdapter.data[position].rechargetime)
                    putString("orderName",orderAdapter.data[position].remask)
                    putString("orderPrice",orderAdapter.data[position].money)
                    // The quantity is always sent as "1".
                    putString("orderNum","1")
                    putString("status",orderAdapter.data[position].status)
                }
            )
        }
        //第一次加载
        loadService.showLoading()
        // Initial load uses page 1 and the refreshing flag, so its result replaces the list (also
        // when the view is rebuilt after load-more)
        page = 1
        refreshing = true
        viewModel.getOrderList(page,false)
    }

    /**
     * Empty; the first request is made in initView.
     */
    override fun lazyLoadData() {
    }

    override fun getLayoutId() = R.layout.fragment_order_list

    /**
     * Empty; all loading starts from initView.
     */
    override fun initData() {
    }
}
