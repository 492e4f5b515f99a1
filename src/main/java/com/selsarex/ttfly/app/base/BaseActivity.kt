/*
 * Base for activities that pair a view model with a data binding. It routes the framework's
 * loading calls to the progress-dialog helpers and re-applies AutoSize density on every resource
 * lookup. It also exposes the app-wide AppViewModel and styles the status and navigation bars as
 * soon as the activity is created.
 */
package com.selsarex.ttfly.app.base

import android.content.res.Resources
import android.os.Bundle
import androidx.databinding.ViewDataBinding
import com.gyf.immersionbar.ImmersionBar
import com.selsarex.ttfly.R
import com.selsarex.ttfly.app.ext.dismissProgress
import com.selsarex.ttfly.app.ext.showProgress
import com.selsarex.ttfly.viewmodel.state.AppViewModel
import java.util.Objects
import me.hgj.jetpackmvvm.base.BaseApp
import me.hgj.jetpackmvvm.base.activity.BaseVmDbActivity
import me.hgj.jetpackmvvm.base.viewmodel.BaseViewModel
import me.jessyan.autosize.AutoSizeCompat

abstract class BaseActivity<VM : BaseViewModel, DB : ViewDataBinding>: BaseVmDbActivity<VM, DB>() {

    override fun dismissLoading() {
        dismissProgress()
    }

    override fun createObserver() { }

    override fun showLoading(message: String) {
        showProgress(message)
    }

    override fun getResources(): Resources {
        // Density is converted on every lookup, so any reset of the display metrics is overwritten
        // before the resources are used.
        AutoSizeCompat.autoConvertDensityOfGlobal ( super .getResources())
        return super.getResources()
    }

    /**
     * Resolved on first access from the Application's provider, so every screen shares one
     * instance; if the Application is not a BaseApp, requireNonNull throws NullPointerException
     * with the given message.
     */
    val appViewModel: AppViewModel by lazy {
        val app = application as? BaseApp
        Objects.requireNonNull(app,
            "\u4f60\u7684Application\u6ca1\u6709\u7ee7\u627f\u6846\u67b6\u81ea\u5e26\u7684BaseApp\u7c7b\uff0c\u6682\u65f6\u65e0\u6cd5\u4f7f\u7528getAppViewModel\u8be5\u65b9\u6cd5")
        app!!.getAppViewModelProvider().get(AppViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersionBar.with ( this )
            .transparentStatusBar()
            .statusBarDarkFont(false)                   //状态栏字体为亮色
            .navigationBarColor(R.color.colorBackGround)
            .navigationBarDarkIcon(false)
            .init()
    }
}
