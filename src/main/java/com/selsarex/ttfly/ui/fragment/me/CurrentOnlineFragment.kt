/*
 * Shows the signed-in account, its maxonline value and a list of devices that are currently
 * online, loaded through RequestOnlineNumViewModel. initView sets up the toolbar and the list,
 * then starts the request. initData fills the account fields from SettingsCache. The observer
 * registered in createObserver turns each result state into the device count and the list, or into
 * an error dialog. One adapter instance is kept for the fragment's life, and only its data is
 * replaced.
 */
package com.selsarex.ttfly.ui.fragment.me

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.LogUtils
import com.gyf.immersionbar.ImmersionBar
import com.selsarex.ttfly.R
import com.selsarex.ttfly.app.base.BaseFragment
import com.selsarex.ttfly.app.ext.initRecyclerView
import com.selsarex.ttfly.app.ext.initClose
import com.selsarex.ttfly.app.ext.showMessageSingleBtn
import com.selsarex.ttfly.databinding.FragmentOnlineCurrentBinding
import com.selsarex.ttfly.ui.adapter.OnlineDeviceAdapter
import com.selsarex.ttfly.util.SettingsCache
import com.selsarex.ttfly.viewmodel.request.RequestOnlineNumViewModel
import me.hgj.jetpackmvvm.ext.nav
import me.hgj.jetpackmvvm.ext.parseState

class CurrentOnlineFragment: BaseFragment<RequestOnlineNumViewModel, FragmentOnlineCurrentBinding>() {
    /**
     * Created on first use with an empty list. Success results swap its contents through setList,
     * so the RecyclerView keeps one adapter the whole time.
     */
    private val onlineDeviceAdapter by lazy { OnlineDeviceAdapter(arrayListOf()) }
    private val requestViewModel by viewModels<RequestOnlineNumViewModel>()
    override fun getLayoutId(): Int  = R.layout.fragment_online_current

    override fun lazyLoadData() {}

    override fun initImmersionBar() {
        ImmersionBar.with(this)
            .transparentStatusBar()
            .statusBarDarkFont(false)
            .keyboardEnable(true)
            .titleBar(view?.findViewById<View>(R.id.toolbar))
            .init()
    }

    override fun createObserver() {
        super.createObserver()
        // Observed with viewLifecycleOwner, so updates stop once the view is destroyed and the
        // requireView() lookups below still have a view to search. On success the count label
        // shows the list size: 3 devices give "3" and an empty list gives "0".
        requestViewModel.onlineDevices.observe(viewLifecycleOwner){ resultState ->
            parseState(resultState,
                {
                    LogUtils.d("--------------获取在线数据 = $it")
                    requireView().findViewById<TextView>(R.id.tv_onlineNum).text = it.size.toString()
                    // An empty result shows the placeholder and hides the list container. The
                    // adapter is not cleared, so any rows it last held stay in it, just hidden.
                    if (it.isEmpty()){
                        requireView().findViewById<TextView>(R.id.tv_no_data).visibility = View.VISIBLE
                        requireView().findViewById<LinearLayout>(R.id.ll_recyclerView).visibility = View.GONE
                    }else{
                        requireView().findViewById<TextView>(R.id.tv_no_data).visibility = View.GONE
                        requireView().findViewById<LinearLayout>(R.id.ll_recyclerView).visibility = View.VISIBLE
                        onlineDeviceAdapter.setList(it)
                    }
                },
                {
                    // On failure only the placeholder is made visible, and a one-button dialog
                    // shows errorMsg. The count label and the list container keep whatever state
                    // they had before.
                    requireView().findViewById<TextView>(R.id.tv_no_data).visibility = View.VISIBLE
                    showMessageSingleBtn(
                        message = it.errorMsg
                    )
                })
        }
    }

    override fun initData() {
        super.initData()
        // The !! throws if no user is cached, so this screen must only be opened once
        // SettingsCache.user has been set.
        val userInfo = SettingsCache.user!!
        requireView().findViewById<TextView>(R.id.tv_account).text= "${userInfo.countrycode} ${userInfo.username}"
        requireView().findViewById<TextView>(R.id.tv_maxOnline).text= userInfo.maxonline
    }

    override fun initView(savedInstanceState: Bundle?) {
        requireView().findViewById<Toolbar>(R.id.toolbar).initClose("当前在线") { nav().navigateUp() }
        // With the item animator removed, setList swaps the rows without playing change
        // animations.
        requireView().findViewById<RecyclerView>(R.id.recyclerView).initRecyclerView(LinearLayoutManager(activity),onlineDeviceAdapter).itemAnimator=null
        requestViewModel.getOnlineDevice()
    }

}
