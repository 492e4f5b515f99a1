/*
 * Shows a web page inside a fragment: initView reads a URL and title from the arguments, sets up
 * the toolbar, builds an AgentWeb view inside the layout's content container and loads the URL.
 * The toolbar's back button and the system back button follow the same rule: go back in the page
 * history when possible, otherwise navigate up. Pause, resume and destroy are passed on to
 * AgentWeb's web lifecycle. agentWeb stays null until initView runs, so every later call is
 * null-safe.
 */
package com.selsarex.ttfly.ui.fragment.web

import android.os.Bundle
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.LinearLayout
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.gyf.immersionbar.ImmersionBar
import com.just.agentweb.AgentWeb
import com.selsarex.ttfly.R
import com.selsarex.ttfly.app.base.BaseFragment
import com.selsarex.ttfly.app.ext.initClose
import com.selsarex.ttfly.databinding.ActivityWebviewBinding
import com.selsarex.ttfly.viewmodel.state.WebViewModel
import me.hgj.jetpackmvvm.base.appContext
import me.hgj.jetpackmvvm.ext.nav

/**
 *
 * 描述　:webview
 */
class CommonWebViewFragment : BaseFragment<WebViewModel, ActivityWebviewBinding>() {

    companion object

    private var agentWeb: AgentWeb? = null

    private var webUrl: String? = ""

    private var webTitle: String? = ""

    override fun initView(savedInstanceState: Bundle?) {
        // With no arguments bundle, both fields keep their empty-string defaults.
        arguments?.let {
            webUrl = it.getString("webUrl")
            webTitle = it.getString("webTitle")
        }

        // 设置toolbar，点击返回时网页可回退则回退，否则返回上一页
        view?.findViewById<Toolbar>(R.id.toolbar)!!
                .initClose(webTitle!!, onBack = {
                    agentWeb?.let {
                        // If agentWeb is still null, the press is ignored and the fragment stays
                        // open.
                        if (it.webCreator.webView.canGoBack()) {
                            it.webCreator.webView.goBack()
                        } else {
                            nav().navigateUp()
                        }
                    }

                })
        //初始化 AgentWeb
        agentWeb = AgentWeb.with(this)//传入Fragment
                .setAgentWebParent(view?.findViewById(R.id.webcontent) as ViewGroup, LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))//传入AgentWeb的父控件。
                .useDefaultIndicator(ContextCompat.getColor(appContext, R.color.color_3EADFF), 2)// 设置进度条颜色与高度
                .setMainFrameErrorView(R.layout.agentweb_error_page, -1)//全局统一替换掉错误页面
                .createAgentWeb()
                .ready().go(webUrl)

        // The callback is enabled from the start and tied to this fragment's lifecycle, so it
        // takes system back presses only while the fragment is active.
        activity?.onBackPressedDispatcher?.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                agentWeb?.let {
                    if (it.webCreator.webView.canGoBack()) {
                        it.webCreator.webView.goBack()
                    } else {
                        nav().navigateUp()
                    }
                }
            }
        })
    }

    /**
     * Nothing to do here, because initView already starts loading the page.
     */
    override fun lazyLoadData() {

    }

    override fun getLayoutId(): Int {
        // This layout must contain the toolbar and webcontent ids that initView and
        // initImmersionBar look up.
        return R.layout.activity_webview
    }


    /**
     * The toolbar is passed as the title bar so that it sits below the transparent status bar, and
     * dark font is off, so the status bar icons stay light.
     */
    override fun initImmersionBar() {
        //创建并初始化
        ImmersionBar.with(this)
                .transparentStatusBar()
                .statusBarDarkFont(false)
                .keyboardEnable(true).titleBar(view?.findViewById(R.id.toolbar)).init()
    }


    /**
     * AgentWeb is torn down before the fragment's own destroy runs.
     */
    override fun onDestroy() {
        agentWeb?.webLifeCycle?.onDestroy()
        super.onDestroy()
    }

    override fun onPause() {
        agentWeb?.webLifeCycle?.onPause()
        super.onPause()
    }

    override fun onResume() {
        agentWeb?.webLifeCycle?.onResume()
        super.onResume()
    }
}
