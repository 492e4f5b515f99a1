/*
 * Runs the app's launch sequence. A relaunched session goes straight to login. Otherwise the
 * screen fetches base info. On first launch a privacy dialog appears, and agreeing to it requests
 * storage permissions. On later launches the permission request comes after a one-second delay.
 * However permissions resolve, a version request follows, and its result either shows an update
 * popup or calls navigateNext, which picks the welcome, main or login screen from cached flags.
 * Shared state lives in SettingsCache (base info, version info, first-launch and login flags) and
 * in the popup fields, which the popup's buttons set and its dismiss listener reads.
 */
package com.selsarex.ttfly.ui.activity

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.util.Base64
import androidx.activity.viewModels
import androidx.constraintlayout.widget.ConstraintLayout
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ToastUtils
import com.permissionx.guolindev.PermissionX
import com.selsarex.ttfly.R
import com.selsarex.ttfly.app.base.BaseActivity
import com.selsarex.ttfly.app.dialog.MessagePopup
import com.selsarex.ttfly.app.dialog.ShowPrivacyPop
import com.selsarex.ttfly.app.dialog.UpdateAppDialog
import com.selsarex.ttfly.app.ext.showMessageDoubleBtn
import com.selsarex.ttfly.app.ext.showMessageSingleBtn
import com.selsarex.ttfly.util.SettingsCache
import com.selsarex.ttfly.util.UrlOpener
import com.selsarex.ttfly.databinding.ActivitySplashBinding
import com.selsarex.ttfly.viewmodel.request.RequestBaseInfoViewModel
import me.hgj.jetpackmvvm.base.viewmodel.BaseViewModel
import me.hgj.jetpackmvvm.ext.parseState
import razerdp.basepopup.BasePopupWindow

/**
 * Splash 页：首次启动弹隐私协议 → 申请存储权限 → 检查版本更新 → 跳转欢迎页、主页或登录页。
 */
class SplashActivity : BaseActivity<BaseViewModel, ActivitySplashBinding>(),
    ShowPrivacyPop.PrivacyClickListener,
    UpdateAppDialog.DownloadStatusListener {

    /**
     * Two LiveData streams from this view model carry the base-info and version responses. Both
     * are observed in createObserver.
     */
    private val baseInfoViewModel: RequestBaseInfoViewModel by viewModels()

    /** 版本更新弹窗。 */
    private var popupWindow: MessagePopup? = null

    /** 用户是否选择了立即更新；为 false 时弹窗关闭后继续跳转。 */
    private var hasShowUpdate = false

    override fun getLayoutId(): Int = R.layout.activity_splash

    override fun initView(savedInstanceState: Bundle?) {
        // If activities already sit below this one and the intent is the launcher's MAIN intent,
        // the splash closes at once. This lets a launcher tap resume the existing task instead of
        // restarting the flow.
        if (!isTaskRoot) {
            val intent = intent
            if (intent != null && intent.hasCategory(Intent.CATEGORY_LAUNCHER) &&
                intent.action != null && intent.action.equals(Intent.ACTION_MAIN)
            ) {
                finish()
                return
            }
        }
        // A relaunch skips every network step. The flag is cleared inside the 150 ms delayed task,
        // so only this one launch jumps straight to login.
        if (SettingsCache.isRelaunch) {
            findViewById<ConstraintLayout>(R.id.fl_splash).postDelayed({
                SettingsCache.isRelaunch = false
                goToLogin()
            }, 150)
        } else {
            // This first request passes false, while the retry button below passes true. Both
            // results arrive through the same observer.
            baseInfoViewModel.requestBaseInfo(false)
        }
    }

    override fun createObserver() {
        super.createObserver()

        // On success the response is cached in SettingsCache before branching. A first launch goes
        // to the privacy dialog; any other launch requests permissions after 1000 ms. On failure
        // the user can quit or retry.
        baseInfoViewModel.baseInfoLiveData.observe(this) { result ->
            parseState(
                result,
                { response ->
                    SettingsCache.baseInfo = response
                    if (SettingsCache.first) {
                        schedulePrivacyPopup()
                    } else {
                        findViewById<ConstraintLayout>(R.id.fl_splash).postDelayed({
                            requestStoragePermissions()
                        }, 1000)
                    }
                },
                {
                    showMessageDoubleBtn(
                        getString(R.string.dialog_network_failed),
                        negativeButtonText = getString(R.string.drop_out),
                        negativeAction = { finish() },
                        positiveButtonText = getString(R.string.retry),
                        positiveAction = {
                            baseInfoViewModel.requestBaseInfo(true)
                        }
                    )
                }
            )
        }

        baseInfoViewModel.versionLiveData.observe(this) { result ->
            parseState(
                result,
                { response ->
                    SettingsCache.versionInfo = response
                    val serverVer = response.ver
                    val credential = SettingsCache.apiKey + "!" + SettingsCache.secretKey
                    val encoded = Base64.encodeToString(credential.encodeToByteArray(), Base64.DEFAULT)
                    val downloadUrl = response.download_url + "?g=" + encoded

                    // Any server version that differs from this literal, older or newer, shows the
                    // update popup. An equal version navigates on at once.
                    if ("1.2.2.3" != serverVer) {
                        popupWindow = MessagePopup.Builder(this)
                            .setContent(String.format(getString(R.string.text_new_update), serverVer))
                            .setPositiveButton(getString(R.string.text_update_now)) {
                                popupWindow?.dismiss()
                                UrlOpener.openUrl(this@SplashActivity, downloadUrl)
                                hasShowUpdate = true
                            }
                            .setNegativeButton(getString(R.string.text_update_latter)) {
                                popupWindow?.dismiss()
                                hasShowUpdate = false
                            }
                            .create(4)
                        popupWindow?.setOnDismissListener(object : BasePopupWindow.OnDismissListener() {
                            override fun onDismiss() {
                                if (!hasShowUpdate) navigateNext()
                            }
                        })
                        popupWindow?.showPopupWindow()
                    } else {
                        navigateNext()
                    }
                },
                {
                    // A failed version check does not stop the flow. Navigation waits for the user
                    // to press the single dialog button.
                    showMessageSingleBtn(it.errorMsg, positiveAction = { navigateNext() })
                }
            )
        }
    }

    /** 延迟弹出隐私协议弹窗。 */
    private fun schedulePrivacyPopup() {
        // The 300 ms delay happens before the dialog is built. The dialog is made non-cancelable,
        // so only its two buttons, routed to onAgree and onRefuse, can end it.
        findViewById<ConstraintLayout>(R.id.fl_splash).postDelayed({
            val privacyPop = ShowPrivacyPop(this@SplashActivity)
            privacyPop.setOnSelectListener(this@SplashActivity)
            privacyPop.setCancelableState(false)
            privacyPop.setTitle(String.format(
                getString(R.string.text_privacy_policy_dialog_title),
                getString(R.string.app_name)
            ))
            privacyPop.setNegativeText(getString(R.string.text_privacy_policy_dialog_negative_btn))
            privacyPop.setPositiveText(getString(R.string.text_privacy_policy_dialog_positive_btn))
            privacyPop.showPopupWindow()
        }, 300)
    }

    /**
     * Clearing the first-launch flag means later launches skip the privacy dialog and take the
     * delayed permission path in the base-info observer.
     */
    override fun onAgree() {
        SettingsCache.setFirst(false)
        requestStoragePermissions()
    }

    override fun onRefuse() {
        finish()
    }

    /**
     * Only status -1 is handled here. Any other status leaves the screen as it is, with no
     * navigation.
     */
    override fun onError(status: Int, message: String) {
        if (status == -1) {
            LogUtils.d("--------------下载失败")
            showMessageSingleBtn(
                "下载失败，请联系客服",
                positiveAction = { navigateNext() }
            )
        }
    }

    /**
     * The rationale dialog covers permissions denied once. The forward-to-settings dialog covers
     * permissions the system will no longer prompt for.
     */
    private fun requestStoragePermissions() {
        PermissionX.init(this)
            .permissions(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
            .onExplainRequestReason { scope, deniedList ->
                scope.showRequestReasonDialog(deniedList, getString(R.string.dialog_permission_title), getString(R.string.dialog_confirm))
            }
            .onForwardToSettings { scope, deniedList ->
                scope.showForwardToSettingsDialog(deniedList, getString(R.string.dialog_permission_open), getString(R.string.dialog_confirm))
            }
            .request { allGranted, _, _ ->
                if (allGranted) {
                    // Denial does not block the flow. Both branches request the version; the
                    // denied branch first shows a long toast.
                    baseInfoViewModel.requestVersion(false)
                } else {
                    ToastUtils.showLong(getString(R.string.dialog_permission_no))
                    baseInfoViewModel.requestVersion(false)
                }
            }
    }

    /**
     * Flags are checked in this order, so firstIn wins over login. For example, firstIn=true with
     * login=true goes to the welcome screen. Both the registered case and the fallback lead to
     * login.
     */
    private fun navigateNext() {
        when {
            SettingsCache.firstIn -> goToWelcome()
            SettingsCache.login -> goToMain()
            SettingsCache.registered -> goToLogin()
            else -> goToLogin()
        }
    }

    /**
     * All three goTo methods follow the same pattern. Calling finish after startActivity removes
     * the splash from the back stack, and overridePendingTransition gives the switch a fade in
     * place of the default animation.
     */
    private fun goToWelcome() {
        startActivity(Intent(this@SplashActivity, WelcomeActivity::class.java))
        finish()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    private fun goToLogin() {
        startActivity(Intent(this@SplashActivity, LoginActivity::class.java))
        finish()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    private fun goToMain() {
        startActivity(Intent(this@SplashActivity, MainActivity::class.java))
        finish()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }
}
