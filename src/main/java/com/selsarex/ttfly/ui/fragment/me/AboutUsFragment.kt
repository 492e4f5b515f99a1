package com.selsarex.ttfly.ui.fragment.me

import android.Manifest
import android.os.Bundle
import android.view.View
import androidx.fragment.app.viewModels
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ToastUtils
import com.gyf.immersionbar.ImmersionBar
import com.selsarex.ttfly.R
import com.selsarex.ttfly.app.base.BaseFragment
import com.selsarex.ttfly.app.dialog.MessagePopup
import com.selsarex.ttfly.app.dialog.UpdateAppDialog
import com.selsarex.ttfly.app.ext.initClose
import com.selsarex.ttfly.app.ext.showMessageSingleBtn
import com.selsarex.ttfly.util.SettingsCache
import com.selsarex.ttfly.databinding.FragmentAboutUsBinding
import com.selsarex.ttfly.viewmodel.request.RequestBaseInfoViewModel
import com.selsarex.ttfly.viewmodel.state.AboutUsViewModel
import kotlinx.android.synthetic.main.fragment_about_us.*
import me.hgj.jetpackmvvm.ext.nav
import me.hgj.jetpackmvvm.ext.navigateAction
import me.hgj.jetpackmvvm.ext.view.clickNoRepeat
import me.hgj.jetpackmvvm.ext.parseState
import com.permissionx.guolindev.PermissionX

class AboutUsFragment : BaseFragment<AboutUsViewModel, FragmentAboutUsBinding>(),
    UpdateAppDialog.DownloadStatusListener {
    /**
     * Kept in a field so the button callbacks, which run after create(4) has returned, can dismiss
     * the popup that contains them.
     */
    private var messagePopup: MessagePopup? = null
    /**
     * Scoped to this fragment by viewModels(), so its versionLiveData belongs to this screen.
     */
    private val baseInfoViewModel: RequestBaseInfoViewModel by viewModels()

    override fun getLayoutId(): Int {
        return R.layout.fragment_about_us
    }

    /**
     * Requests read and write storage together. If any permission is denied, the version request
     * is skipped and a toast is shown instead. Denials can first bring up an explanation dialog or
     * a prompt to open settings, both built from string resources.
     */
    private fun requestStoragePermission() {
        PermissionX.init(this)
            .permissions(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
            .onExplainRequestReason { scope, deniedList ->
                scope.showRequestReasonDialog(
                    deniedList,
                    getString(R.string.dialog_permission_title),
                    getString(R.string.dialog_confirm)
                )
            }
            .onForwardToSettings { scope, deniedList ->
                scope.showForwardToSettingsDialog(
                    deniedList,
                    getString(R.string.dialog_permission_open),
                    getString(R.string.dialog_confirm)
                )
            }
            .request { allGranted, grantedList, deniedList ->

                if (allGranted) { //请求结果
                    // Reached only when every requested permission was granted, and the answer
                    // comes back on versionLiveData.
                    baseInfoViewModel.requestVersion(true)
                } else {
                    ToastUtils.showLong(getString(R.string.dialog_permission_no))
                }
            }
    }

    /**
     * Only status -1 is treated as a download failure, so any other status reported here is
     * ignored.
     */
    override fun onError(status: Int, message: String) {
        if (status == -1) {
            LogUtils.d("--------------下载失败")
            showMessageSingleBtn("下载失败，请联系客服")
        }
    }

    override fun initImmersionBar() {
        ImmersionBar.with(this)
            .transparentStatusBar()
            .statusBarDarkFont(false)
            .keyboardEnable(true).titleBar(toolbar)
            .init()
    }

    /**
     * Observes with the fragment as owner. On success the info is cached first, so initView can
     * show the new-version hint later. ver is then compared to the hard-coded version as an exact
     * string, so any difference counts as an update. On failure, errorMsg is shown in a
     * single-button dialog.
     */
    override fun createObserver() {
        super.createObserver()
        baseInfoViewModel.versionLiveData.observe(this) {
            parseState(
                it,
                {
                    SettingsCache.versionInfo = it
                    val ver = it.ver
                    val download_url = it.download_url
                    if ("1.2.2.3" != ver) {
                        messagePopup =
                            MessagePopup.Builder(requireActivity()).setContent(
                                String.format(
                                    getString(R.string.text_new_update),
                                    ver
                                )
                            )
                                .setPositiveButton(getString(R.string.text_update_now)) {
                                    messagePopup?.dismiss()
                                    // Registers this fragment as the listener so download failures
                                    // reach onError.
                                    UpdateAppDialog(requireActivity(), ver, "", download_url, 1).also {
                                        it.setOnDownloadStatusListener(this)
                                    }.showPopupWindow()
                                }
                                .setNegativeButton(getString(R.string.text_update_latter)) {
                                    messagePopup?.dismiss()
                                }
                                .create(4)
                        messagePopup?.showPopupWindow()
                    } else {
                        showMessageSingleBtn(
                            message = getString(R.string.text_is_new_version)
                        )
                    }
                },
                {
                    showMessageSingleBtn(it.errorMsg)
                }
            )
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the observers that createObserver attached with the fragment itself as owner,
        // since their lifetime is not tied to this view.
        baseInfoViewModel.versionLiveData.removeObservers(this)
    }

    /**
     * Nothing is loaded here, and the version request is made only when the user taps
     * check-update.
     */
    override fun lazyLoadData() {
    }

    override fun initView(savedInstanceState: Bundle?) {
        toolbar.initClose("关于我们") {
            nav().navigateUp()
        }
        tv_android_version.text = "当前版本号：1.2.2.3"
        SettingsCache.baseInfo?.copyright?.apply {
            if (length > 0)
                tv_copyRight.text = this
        }
        // The hint is shown only when a version was cached earlier and differs from the hard-coded
        // one. With no cached info it stays hidden.
        if (SettingsCache.versionInfo != null && "1.2.2.3" != SettingsCache.versionInfo?.ver) {
            tv_new_tip.visibility = View.VISIBLE
        } else {
            tv_new_tip.visibility = View.GONE
        }
        //商务合作
        ll_discuss.clickNoRepeat {
            ToastUtils.showShort("等待上线")
        }
        //检查更新
        ll_checkUpdate.clickNoRepeat {
            requestStoragePermission()
        }
        //服务条款
        tv_term.clickNoRepeat {
            val bundle = Bundle()
            bundle.putString("webTitle", "服务条款")
            // A missing base info or clause passes an empty URL rather than null.
            bundle.putString("webUrl", SettingsCache.baseInfo?.services_clause ?: "")
            nav().navigateAction(R.id.action_to_webViewFragment, bundle)
        }
        //隐私政策
        tv_privacy.clickNoRepeat {
            val bundle = Bundle()
            bundle.putString("webTitle", getString(R.string.register_privacy_title))
            // Same fallback as the terms row: without cached base info the web view receives an
            // empty URL.
            bundle.putString("webUrl", SettingsCache.baseInfo?.privacy_clause ?: "")
            nav().navigateAction(R.id.action_to_webViewFragment, bundle)
        }
    }

}
