package com.selsarex.ttfly.app.base

import android.content.res.Configuration
import android.os.Bundle
import androidx.databinding.ViewDataBinding
import com.gyf.immersionbar.ImmersionBar
import com.gyf.immersionbar.components.a_2
import com.gyf.immersionbar.components.b_2
import com.selsarex.ttfly.R
import com.selsarex.ttfly.app.ext.dismissProgressFragment
import com.selsarex.ttfly.app.ext.hideSoftKeyboard
import com.selsarex.ttfly.app.ext.showProgressFragment
import com.selsarex.ttfly.viewmodel.state.AppViewModel
import java.util.Objects
import me.hgj.jetpackmvvm.base.BaseApp
import me.hgj.jetpackmvvm.base.fragment.BaseVmDbFragment
import me.hgj.jetpackmvvm.base.viewmodel.BaseViewModel

/**
 * Each lifecycle callback below calls super first and then forwards to the immersion delegate,
 * which keeps its state in step with the fragment.
 */
abstract class BaseFragment<VM : BaseViewModel, DB : ViewDataBinding> : BaseVmDbFragment<VM, DB>(), a_2 {

    override fun h() { }

    override fun f() { }

    override fun g() { }

    override fun w(message: String) {
        showProgressFragment(this , message)
    }

    override fun o() {
        dismissProgressFragment(this)
    }

    override fun j() { }

    val appViewModel: AppViewModel by lazy {
        // requireActivity() throws if the fragment is not attached, so the first access must
        // happen while it is attached.
        val app = requireActivity().application as? BaseApp
        Objects.requireNonNull(app,
            "\u4f60\u7684Application\u6ca1\u6709\u7ee7\u627f\u6846\u67b6\u81ea\u5e26\u7684BaseApp\u7c7b\uff0c\u6682\u65f6\u65e0\u6cd5\u4f7f\u7528getAppViewModel\u8be5\u65b9\u6cd5")
        app!!.getAppViewModelProvider().get(AppViewModel::class.java)
    }

    /**
     * The delegate is created with the fragment itself and lives exactly as long as this fragment
     * instance.
     */
    private val immersionDelegate = b_2(this)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        immersionDelegate.a(savedInstanceState)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        immersionDelegate.b(newConfig)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The delegate receives onCreate before the bar is configured below.
        immersionDelegate.c(savedInstanceState)
        // This differs from BaseActivity: navigation bar icons are dark here.
        ImmersionBar.with ( this )
            .transparentStatusBar()
            .statusBarDarkFont(false)                      //状态栏字体为亮色
            .navigationBarColor(R.color.colorBackGround)
            .navigationBarDarkIcon(true)
            .init()
    }

    override fun onDestroy() {
        super.onDestroy()
        immersionDelegate.d()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        immersionDelegate.e(hidden)
    }

    override fun m() { }

    override fun onPause() {
        super.onPause()
        //隐藏软键盘
        hideSoftKeyboard(activity)
        immersionDelegate.f()
    }

    override fun onResume() {
        super.onResume()
        immersionDelegate.g()
    }

    override fun s() { }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        immersionDelegate.h(isVisibleToUser)
    }

    override fun p() { }

    override fun i() { }

    /**
     * This always returns true; no subclass state changes it.
     */
    override fun e(): Boolean {
        return true
    }
}
