/*
 * Shows a list of notices fetched by RequestMessageViewModel, with a placeholder when there are
 * none. initView sets up the toolbar and the list, then requests the data with getMessage(false).
 * The observer registered in createObserver renders each result state it receives. Success fills
 * the single adapter created for the fragment, and failure shows a dialog with the error text.
 */
package com.selsarex.ttfly.ui.fragment.me

import android.os.Bundle
import android.view.View
import android.widget.TextView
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
import com.selsarex.ttfly.app.ext.showMessageSingleBtn
import com.selsarex.ttfly.app.weight.SpaceItemDecoration
import com.selsarex.ttfly.databinding.FragmentMessageBinding
import com.selsarex.ttfly.ui.adapter.MessageAdapter
import com.selsarex.ttfly.viewmodel.request.RequestMessageViewModel
import me.hgj.jetpackmvvm.ext.nav
import me.hgj.jetpackmvvm.ext.parseState

class MessageCenterFragment : BaseFragment<RequestMessageViewModel, FragmentMessageBinding>() {
    /**
     * Created lazily with an empty list and then reused; only its contents are replaced, through
     * setList.
     */
    private val messageAdapter by lazy { MessageAdapter(arrayListOf()) }
    private val requestViewModel by viewModels<RequestMessageViewModel>()
    override fun getLayoutId(): Int = R.layout.fragment_message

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
        // Tied to viewLifecycleOwner, so results stop arriving once the view is gone, which keeps
        // the requireView() lookups valid.
        requestViewModel.noticeData.observe(viewLifecycleOwner) { resultState ->
            parseState(resultState,
                {
                    LogUtils.d("--------------获取公告列表 = $it")
                    // Unlike the online-devices screen, an empty result hides the RecyclerView
                    // itself rather than a wrapper. The adapter is not cleared, so earlier rows
                    // remain in it but are not visible.
                    if (it.isEmpty()){
                        requireView().findViewById<TextView>(R.id.tv_no_data).visibility = View.VISIBLE
                        requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
                    }else{
                        requireView().findViewById<TextView>(R.id.tv_no_data).visibility = View.GONE
                        requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
                        messageAdapter.setList(it)
                    }
                },
                {
                    // Failure reveals the placeholder and shows errorMsg in a one-button dialog.
                    // The RecyclerView's visibility is left as it was.
                    requireView().findViewById<TextView>(R.id.tv_no_data).visibility = View.VISIBLE
                    showMessageSingleBtn(
                        message = it.errorMsg
                    )
                })
        }
    }

    override fun initView(savedInstanceState: Bundle?) {
        requireView().findViewById<Toolbar>(R.id.toolbar).initClose("消息中心") { nav().navigateUp() }
        // Item decoration adds 12 units of spacing converted by dp2px between rows. It is added
        // once here, so calling initView again would stack the spacing.
        requireView().findViewById<RecyclerView>(R.id.recyclerView)
            .initRecyclerView(LinearLayoutManager(activity),messageAdapter)
            .addItemDecoration(SpaceItemDecoration(0, ConvertUtils.dp2px(12F), true))
        // The request starts once the toolbar and list are set up. Its result comes back through
        // noticeData to the observer, not as a return value.
        requestViewModel.getMessage(false)
    }

}
