/*
 * Shows a web page inside an AgentWeb view. The page's URL and toolbar title come from the
 * "webUrl" and "webTitle" intent extras. initView sets up the status bar, reads the extras and
 * loads the page, then gives the toolbar close button and the system back key the same rule: go
 * back in the page history if it can, otherwise finish. The agentWeb field links initView with the
 * lifecycle overrides, which pass pause, resume and destroy to the web view before calling super.
 */
package com.selsarex.ttfly.ui.activity

import android.os.Bundle
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.LinearLayout
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.gyf.immersionbar.ImmersionBar
import com.just.agentweb.AgentWeb
import com.selsarex.ttfly.R
import com.selsarex.ttfly.app.base.BaseActivity
import com.selsarex.ttfly.app.ext.hideSoftKeyboard
import com.selsarex.ttfly.app.ext.initClose
import com.selsarex.ttfly.databinding.ActivityWebviewBinding
import com.selsarex.ttfly.viewmodel.state.WebViewModel

class WebActivity : BaseActivity<WebViewModel, ActivityWebviewBinding>() {
    companion object

/**
 * Null until initView builds it, so every later use goes through a safe call and does nothing if
 * the view was never created.
 */
private var agentWeb: AgentWeb? = null

    /**
     * Both fields start empty and are replaced by initView from the intent extras.
     */
    private var url = ""
private var title = ""

    override fun initView(savedInstanceState: Bundle?) {
        // Makes the status bar transparent with light text, pads the toolbar below it and asks
        // ImmersionBar to handle the soft keyboard.
        ImmersionBar.with(this)
            .transparentStatusBar()
            .statusBarDarkFont(false)
            .navigationBarDarkIcon(true)
            .titleBar(findViewById<Toolbar>(R.id.toolbar))
            .keyboardEnable(true).init()

        // A missing extra falls back to an empty string instead of null, so go(url) and initClose
        // always get a non-null value.
        intent?.apply {
            url = getStringExtra("webUrl") ?: ""
            title = getStringExtra("webTitle") ?: ""
        }

        // Fills the webcontent LinearLayout at full size and uses a progress bar 2 high in the
        // given colour. A custom error layout is shown if the main frame fails to load.
        agentWeb = AgentWeb.with(this)
            .setAgentWebParent(findViewById<LinearLayout>(R.id.webcontent), LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            .useDefaultIndicator(ContextCompat.getColor(this, R.color.color_3EADFF), 2)
            .setMainFrameErrorView(R.layout.agentweb_error_page, -1)
            .createAgentWeb()
            .ready()
            .go(url)

        // Hides the keyboard first, then applies the same back-or-finish rule as the back callback
        // below.
        findViewById<Toolbar>(R.id.toolbar).initClose(title) {
            hideSoftKeyboard(this@WebActivity)
            agentWeb?.let {
                with(this@WebActivity) {
                    if (it.webCreator.webView.canGoBack()) {
                        it.webCreator.webView.goBack()
                    } else {
                        finish()
                    }
                }
            }
        }

        //网页能后退时先后退，否则关闭页面
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // The callback is created enabled, so it always replaces the default back action.
            // While agentWeb is null, a back press does nothing.
            override fun handleOnBackPressed() {
                agentWeb?.let {
                    with(this@WebActivity) {
                        if (it.webCreator.webView.canGoBack()) {
                            it.webCreator.webView.goBack()
                        } else {
                            finish()
                        }
                    }
                }
            }
        })
    }
    override fun onDestroy() {
        // Tells the web view to release itself before the activity runs its own destroy.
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


    override fun getLayoutId(): Int = R.layout.activity_webview


}
