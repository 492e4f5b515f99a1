/*
 * Base for fragments that pair a view model with a data binding. It sends loading calls to the
 * fragment progress helpers and exposes the same app-wide AppViewModel as the activities. It also
 * joins the ImmersionBar owner contract by forwarding each lifecycle and visibility callback to an
 * ImmersionProxy. The framework's lazy-load hooks are left empty for subclasses to override, and
 * the soft keyboard is hidden whenever the fragment pauses.
 */
package com.selsarex.ttfly.app.base

import android.content.res.Configuration
import android.os.Bundle
import androidx.databinding.ViewDataBinding
import com.gyf.immersionbar.ImmersionBar
import com.gyf.immersionbar.components.ImmersionOwner
import com.gyf.immersionbar.components.ImmersionProxy
import com.selsarex.ttfly.R
import com.selsarex.ttfly.app.ext.dismissProgressFragment
import com.selsarex.ttfly.app.ext.hideSoftKeyboard
import com.selsarex.ttfly.app.ext.showProgressFragment
import com.selsarex.ttfly.viewmodel.state.AppViewModel
import java.util.Objects
import me.hgj.jetpackmvvm.base.BaseApp
import me.hgj.jetpackmvvm.base.fragment.BaseVmDbFragment
import me.hgj.jetpackmvvm.base.viewmodel.BaseViewModel

abstract class BaseFragment<VM : BaseViewModel, DB : ViewDataBinding> : BaseVmDbFragment<VM, DB>(), ImmersionOwner {

    override fun lazyLoadData() { }

    override fun createObserver() { }

    override fun initData() { }

    override fun showLoading(message: String) {
        showProgressFragment(message)
    }

    override fun dismissLoading() {
        dismissProgressFragment()
    }

    override fun onLazyBeforeView() { }

    /**
     * requireActivity throws IllegalStateException if this is read before the fragment is
     * attached; after that, the instance comes from the Application's provider and is shared with
     * activities.
     */
    val appViewModel: AppViewModel by lazy {
        val app = requireActivity().application as? BaseApp
        Objects.requireNonNull(app,
            "\u4f60\u7684Application\u6ca1\u6709\u7ee7\u627f\u6846\u67b6\u81ea\u5e26\u7684BaseApp\u7c7b\uff0c\u6682\u65f6\u65e0\u6cd5\u4f7f\u7528getAppViewModel\u8be5\u65b9\u6cd5")
        app!!.getAppViewModelProvider().get(AppViewModel::class.java)
    }

    /**
     * The proxy uses the forwarded lifecycle events to decide when this owner is visible, and
     * calls initImmersionBar only while immersionBarEnabled returns true.
     */
    private val immersionDelegate = ImmersionProxy(this)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        immersionDelegate.onActivityCreated(savedInstanceState)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        immersionDelegate.onConfigurationChanged(newConfig)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        immersionDelegate.onCreate(savedInstanceState)
        // Unlike the activity base, this sets dark navigation-bar icons, so a fragment's style
        // replaces its host's once the fragment is created.
        ImmersionBar.with ( this )
            .transparentStatusBar()
            .statusBarDarkFont(false)                      //状态栏字体为亮色
            .navigationBarColor(R.color.colorBackGround)
            .navigationBarDarkIcon(true)
            .init()
    }

    override fun onDestroy() {
        super.onDestroy()
        immersionDelegate.onDestroy()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        immersionDelegate.onHiddenChanged(hidden)
    }

    override fun onLazyAfterView() { }

    override fun onPause() {
        super.onPause()
        //隐藏软键盘
        hideSoftKeyboard(activity)
        immersionDelegate.onPause()
    }

    override fun onResume() {
        super.onResume()
        immersionDelegate.onResume()
    }

    override fun onVisible() { }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Forwarding this visibility hint lets the proxy follow page switches in pagers that
        // report visibility only through this hint.
        immersionDelegate.setUserVisibleHint(isVisibleToUser)
    }

    override fun onInvisible() { }

    /**
     * Left empty because the bar style is already applied in onCreate; subclasses can override it
     * to restyle whenever the proxy reports the fragment visible.
     */
    override fun initImmersionBar() { }

    override fun immersionBarEnabled(): Boolean {
        return true
    }
}
