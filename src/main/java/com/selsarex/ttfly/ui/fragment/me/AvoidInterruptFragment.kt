/*
 * Builds a settings screen that helps keep the app alive in the background. It shows whether the
 * app is exempt from battery optimization, lets the user request that exemption, and opens vendor
 * power or autostart pages chosen by RomChecker. initView sets the starting state of the views and
 * wires the click handlers. The battery request carries batteryRequestCode, so onActivityResult
 * can mark the row as opened or, on cancel, offer to ask again. Most taps also call
 * hideBadgeAndNotify, which clears the cached red-dot flag and posts a BaseSettingEvent to
 * appViewModel.baseSetting.
 */
package com.selsarex.ttfly.ui.fragment.me

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ToastUtils
import com.gyf.immersionbar.ImmersionBar
import com.selsarex.ttfly.R
import com.selsarex.ttfly.XApplication
import com.selsarex.ttfly.app.base.BaseFragment
import com.selsarex.ttfly.app.ext.initClose
import com.selsarex.ttfly.app.ext.showMessageDoubleBtn
import com.selsarex.ttfly.app.ext.showMessageSingleBtn
import com.selsarex.ttfly.util.EmulatorDetector
import com.selsarex.ttfly.util.PowerHelper
import com.selsarex.ttfly.util.RomChecker
import com.selsarex.ttfly.util.SettingsCache
import com.selsarex.ttfly.data.event.BaseSettingEvent
import com.selsarex.ttfly.databinding.FragmentBackgroudSettingBinding
import com.selsarex.ttfly.viewmodel.state.BackgroundSettingViewModel
import me.hgj.jetpackmvvm.base.appContext
import me.hgj.jetpackmvvm.ext.nav
import me.hgj.jetpackmvvm.ext.view.clickNoRepeat

/**
 * Views are looked up with findViewById on requireView rather than through the binding type, so
 * initView must run after the fragment view exists.
 */
class AvoidInterruptFragment :
    BaseFragment<BackgroundSettingViewModel, FragmentBackgroudSettingBinding>() {


    /**
     * Request code sent with the battery exemption request; onActivityResult acts only on this
     * code.
     */
    private val batteryRequestCode = 1002
    /**
     * Request code for the app details page; onActivityResult only logs results that carry it.
     */
    private val settingsRequestCode = 1003

    /**
     * Tries the startup list activity first and, if that call throws, the boot start activity; a
     * second failure is swallowed.
     */
    private fun openHuaweiStartupManager() {
        try {
            // 优先跳转应用启动管理
            startComponent(
                "com.huawei.systemmanager",
                "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"
            )
        } catch (e: Exception) {
            try {
                // 备用的启动管理页面
                startComponent(
                    "com.huawei.systemmanager",
                    "com.huawei.systemmanager.optimize.bootstart.BootStartActivity"
                )
            } catch (e: Exception) {
                // 都打不开则忽略
            }
        }
    }

    override fun initImmersionBar() {
        // Transparent status bar with light icons, padded around the toolbar; view?. yields null
        // when the fragment view does not exist yet.
        ImmersionBar.with(this)
            .transparentStatusBar()           // 透明状态栏
            .statusBarDarkFont(false)         // 反色 false=白色(黑夜) true=黑色(白夜)
            .keyboardEnable(true)
            .titleBar(view?.findViewById<View>(R.id.toolbar))    //傳入toolBar
            .init()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        LogUtils.d("--------------requestCode = $requestCode, resultCode = $resultCode")
        // Only the battery request is handled. RESULT_OK restyles tv_battery as initView does for
        // an exempt app; the click handler rechecks the exemption before asking again, so a later
        // tap sends nothing.
        if (requestCode == batteryRequestCode) {
            if (resultCode == RESULT_OK) {
                LogUtils.d("--------------RESULT_OK")
                requireView().findViewById<TextView>(R.id.tv_battery).text = getString(R.string.more_opened)
                requireView().findViewById<TextView>(R.id.tv_battery).setTextColor(ContextCompat.getColor(appContext, R.color.white))
                requireView().findViewById<TextView>(R.id.tv_battery)
                    .setBackgroundResource(R.color.transparent)
                hideBadgeAndNotify()
                // 用户允许后台运行
            } else if (resultCode == RESULT_CANCELED) {
                // 用户取消
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    val title = getString(R.string.dialog_background_title)
                    val content = getString(R.string.dialog_allow_back_run)
                    showMessageDoubleBtn(
                        content,
                        title,
                        negativeButtonText = "知道了",
                        positiveAction = {
                            if (!PowerHelper.isIgnoringBatteryOptimizations(XApplication.instance.applicationContext)) {
                                PowerHelper.requestIgnoreBatteryOptimizations(this)
                            }
                        }
                    )
                }
            }
        }
    }

    override fun initView(savedInstanceState: Bundle?) {
        // Sets up the toolbar, applies the current exemption state, then attaches the battery,
        // MIUI and autostart click handlers; the back action navigates up the nav graph.
        val toolbar = requireView().findViewById<Toolbar>(R.id.toolbar)
        val title = getString(R.string.more_background_set_title)

        toolbar.initClose(title, onBack = {
            nav().navigateUp()
        })

        // Battery optimization exemption exists only from API 23 (M), so below that the divider,
        // row and tip are hidden and no MIUI views are shown.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            requireView().findViewById<View>(R.id.v_battery).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.ll_battery).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tv_battery_tip).visibility = View.GONE
        } else {
            // 判断是否在忽略电池优化名单中
            if (PowerHelper.isIgnoringBatteryOptimizations(requireActivity())) {
                requireView().findViewById<TextView>(R.id.tv_battery).text = getString(R.string.more_opened)
                requireView().findViewById<TextView>(R.id.tv_battery).setTextColor(ContextCompat.getColor(appContext, R.color.white))
                requireView().findViewById<TextView>(R.id.tv_battery).setBackgroundResource(R.color.transparent)
                requireView().findViewById<TextView>(R.id.tv_battery).isEnabled = false
            } else {
                requireView().findViewById<TextView>(R.id.tv_battery).isEnabled = true
            }

            // The MIUI views are made visible only here, so on other ROMs they keep whatever
            // visibility the layout gives them.
            if (RomChecker.isMiui()) {
                // 小米专属后台设置
                requireView().findViewById<View>(R.id.v_miui).visibility = View.VISIBLE
                requireView().findViewById<ImageView>(R.id.iv_miui).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.ll_miui).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.tv_miui_tip).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.tv_miui_set).setOnClickListener {
                    hideBadgeAndNotify()
                    try {
                        val intent = Intent()
                        intent.component = ComponentName(
                            "com.miui.powerkeeper",
                            "com.miui.powerkeeper.ui.HiddenAppsConfigActivity"
                        )
                        // The hidden apps page receives this package name and the app label as
                        // extras; if it cannot be started, a not-supported toast is shown.
                        intent.putExtra("package_name", "com.selsarex.ttfly")
                        intent.putExtra("package_label", getString(R.string.app_name))
                        startActivity(intent)
                    } catch (e: Exception) {
                        ToastUtils.showShort(getString(R.string.more_not_support))
                        e.printStackTrace()
                    }
                }

            }
        }

        //忽略电池（留后台运行）
        requireView().findViewById<View>(R.id.tv_battery).clickNoRepeat {
            // The exemption is checked on each tap, so an already exempt app sends no request; the
            // answer returns to onActivityResult under batteryRequestCode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!PowerHelper.isIgnoringBatteryOptimizations(XApplication.instance.applicationContext)) {
                    PowerHelper.requestIgnoreBatteryOptimizationsForResult(this, batteryRequestCode)
                }
            } else {
                ToastUtils.showShort(getString(R.string.more_not_support))
            }
        }

        // 开机自启动
        requireView().findViewById<View>(R.id.tv_background_run).clickNoRepeat {
            // The badge is cleared before any page opens, whether or not that page can be started.
            hideBadgeAndNotify()
            // 模拟器环境直接跳转系统设置
            if (EmulatorDetector.isEmulator()) {
                openAppDetailsSettings()
            } else {
                try {
                    // The first RomChecker check that matches wins. For example, a device for
                    // which isHuaweiOrHonor is true gets the dialog and never reaches isXiaomi.
                    // The last three branches all open app details.
                    when {
                        RomChecker.isHuaweiOrHonor() -> {
                            val title = getString(R.string.dialog_background_title)
                            val content = getString(R.string.dialog_background_content)
                            // The startup page opens only from the dialog's positive action, so a
                            // dismissed dialog launches nothing.
                            showMessageSingleBtn(content, title, positiveAction = {
                                openHuaweiStartupManager()
                            })
                        }

                        RomChecker.isXiaomi() -> {
                            val title = getString(R.string.dialog_background_title)
                            val content = getString(R.string.dialog_background_content)
                            showMessageSingleBtn(content, title, positiveAction = {
                                startComponent(
                                    "com.miui.securitycenter",
                                    "com.miui.permcenter.autostart.AutoStartManagementActivity"
                                )
                            })
                        }

                        RomChecker.isVivo() -> launchPackage("com.iqoo.secure")

                        RomChecker.isMeizu() -> launchPackage("com.meizu.safe")

                        // Tries one launcher package first and falls back to the other if
                        // launchPackage throws.
                        RomChecker.isSamsung() -> {
                            try {
                                launchPackage("com.samsung.android.sm_cn")
                            } catch (e: Exception) {
                                launchPackage("com.samsung.android.sm")
                            }
                        }

                        RomChecker.isLetv() -> startComponent(
                            "com.letv.android.letvsafe",
                            "com.letv.android.letvsafe.AutobootManageActivity"
                        )

                        RomChecker.isSmartisan() -> launchPackage("com.smartisanos.security")

                        RomChecker.isOnePlus() -> openAppDetailsSettings()
                        RomChecker.isGoogle() -> openAppDetailsSettings()
                        else -> openAppDetailsSettings()
                    }
                } catch (e: Exception) {
                    // Catches failures thrown by the launchPackage branches; startComponent and
                    // openAppDetailsSettings show their own toast instead of throwing here.
                    ToastUtils.showLong(getString(R.string.dialog_not_support_setting))
                }
            }
        }
    }

    /**
     * 隐藏红点标记，并发送设置事件
     */
    private fun hideBadgeAndNotify() {
        // The cached flag and the event are set together. This hides the red dot here and tells
        // observers of appViewModel.baseSetting to hide theirs.
        SettingsCache.showRedCircle = false
        val event = BaseSettingEvent()
        event.hideBadge = true
        event.destination = "AvoidInterruptFragment"
        appViewModel.baseSetting.value = event
    }

    /**
     * Nothing is loaded lazily; all state is read in initView and onActivityResult.
     */
    override fun lazyLoadData() {
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_backgroud_setting
    }

    private fun launchPackage(packageName: String) {
        // getLaunchIntentForPackage returns null when the package has no launch activity, and
        // activity?. gives null when detached. The result goes to startActivity unchanged, and any
        // exception reaches the caller.
        startActivity(activity?.packageManager?.getLaunchIntentForPackage(packageName))
    }

    private fun startComponent(packageName: String, className: String) {
        // FLAG_ACTIVITY_NEW_TASK starts the vendor page in its own task. Any failure, such as a
        // missing activity, becomes a toast, so callers never see an exception from here.
        try {
            val intent = Intent()
            intent.component = ComponentName(packageName, className)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        } catch (e: Exception) {
            ToastUtils.showLong(getString(R.string.dialog_not_support_setting))
        }
    }

    private fun openAppDetailsSettings() {
        // Opens the system details page for this app through a package-scheme URI built from the
        // activity's package name. It is started for a result under settingsRequestCode, which
        // onActivityResult only logs.
        try {
            val intent = Intent()
            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            intent.data = Uri.fromParts("package", activity?.packageName, null)
            startActivityForResult(intent, settingsRequestCode)
        } catch (e: Exception) {
            ToastUtils.showLong(getString(R.string.dialog_not_support_setting))
        }
    }

}
