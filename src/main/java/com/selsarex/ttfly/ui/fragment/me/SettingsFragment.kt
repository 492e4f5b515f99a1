/*
 * Settings screen that shows stored preferences as rows, saves switch changes to SettingsCache,
 * and opens sub-screens, a mode picker and a logout confirmation. initView fills the row hints
 * from SettingsCache and ConfigStore, then initClickListeners wires each row. Network lock and VPN
 * mode changes are also posted, tagged with this screen's name, to the shared
 * appViewModel.baseSetting. The observer set up in createObserver reads events from that same
 * stream and updates the specify-apps hint or the avoid-interrupt badge.
 */
package com.selsarex.ttfly.ui.fragment.me

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import com.gyf.immersionbar.ImmersionBar
import com.selsarex.ttfly.R
import com.selsarex.ttfly.app.base.BaseFragment
import com.selsarex.ttfly.app.dialog.MessagePopup
import com.selsarex.ttfly.app.dialog.ShowVpnPop
import com.selsarex.ttfly.app.ext.initClose
import com.selsarex.ttfly.app.view.ConfigItemView
import com.selsarex.ttfly.app.view.SwitchButton
import com.selsarex.ttfly.data.bean.LogoutEvent
import com.selsarex.ttfly.data.event.BaseSettingEvent
import com.selsarex.ttfly.databinding.FragmentSettingsBinding
import com.selsarex.ttfly.util.ConfigStore
import com.selsarex.ttfly.util.SettingsCache
import com.selsarex.ttfly.viewmodel.state.SpecifyAppsViewModel
import com.selsarex.ttfly.vpn.viewmodel.SettingsViewModel
import me.hgj.jetpackmvvm.ext.nav
import me.hgj.jetpackmvvm.ext.navigateAction
import me.hgj.jetpackmvvm.ext.view.clickNoRepeat
import org.greenrobot.eventbus.EventBus

class SettingsFragment : BaseFragment<SpecifyAppsViewModel, FragmentSettingsBinding>(),
    ShowVpnPop.OnModeSelectedListener {
    private var popup: MessagePopup? = null

    private fun onSettingEvent(baseSettingEvent: BaseSettingEvent) {
        // Only untagged events (the specify-apps switch) carry the specify-apps state; events
        // tagged "SettingFragment" (this screen's own changes) or "AvoidInterruptFragment" leave
        // the hint as it is.
        if (baseSettingEvent.destination.isEmpty()) {
            updateSpecifyAppsHint(baseSettingEvent.isOpenSpecifyApp)
        }
        // The avoid-interrupt screen sets hideBadge to clear the badge that initView shows when
        // SettingsCache.showRedCircle is set.
        if (baseSettingEvent.destination == "AvoidInterruptFragment" && baseSettingEvent.hideBadge) {
            requireView().findViewById<ConfigItemView>(R.id.menuAvoidInterrupt).hindTitleBadge(false)
        }

    }


    /**
     * 设置点击目标
     */
    private fun initClickListeners() {

        //自动重连
        requireView().findViewById<ConfigItemView>(R.id.menuAutomaticReconnection).setSwitchChecked(SettingsCache.autoReconnecting)
        // Each switch gets its stored value before its listener is attached, so restoring the
        // initial state is not written back as a change.
        requireView().findViewById<ConfigItemView>(R.id.menuAutomaticReconnection)
            .setOnSwitchChangeListener { button, isChecked ->
                onAutoReconnectChanged(button, isChecked)
            }
        //网络锁定
        requireView().findViewById<ConfigItemView>(R.id.menuNetworkLock).setSwitchChecked(SettingsCache.networkLock)
        requireView().findViewById<ConfigItemView>(R.id.menuNetworkLock)
            .setOnSwitchChangeListener { button, isChecked -> onNetworkLockChanged(button, isChecked) }
        // VPN模式
        requireView().findViewById<View>(R.id.menuVpnMode).clickNoRepeat {
            // The picker starts on the mode text currently in the row's hint, which is the same
            // string onModeSelected saves, and reports the user's choice back through
            // onModeSelected.
            val pop = ShowVpnPop(this@SettingsFragment)
            pop.setOnRadioButtonCheckedListener(this)
            pop.setTitle("上网模式")
            pop.setMode(requireView().findViewById<ConfigItemView>(R.id.menuVpnMode).configItemHint)
            pop.showPopupWindow()
        }

        //指定应用是否参与vpn
        requireView().findViewById<View>(R.id.menuSpecifyApps).clickNoRepeat {
            nav().navigateAction(R.id.action_to_specifyAppsFragment)
        }

        //允许参与评比
        requireView().findViewById<ConfigItemView>(R.id.menuAllowRating).setSwitchChecked(SettingsCache.allowedDiscuss)
        requireView().findViewById<ConfigItemView>(R.id.menuAllowRating)
            .setOnSwitchChangeListener { button, isChecked -> onAllowRatingChanged(button, isChecked) }

        //免打扰
        requireView().findViewById<View>(R.id.menuAvoidInterrupt).clickNoRepeat {
            nav().navigateAction(R.id.action_to_avoidInterruptFragment)
        }
        //登出
        requireView().findViewById<View>(R.id.buttonLogout).clickNoRepeat { //显示登出dialog
            // The popup is kept in a field so the button lambdas can dismiss it. Each click builds
            // a new popup and replaces the reference.
            popup = MessagePopup.Builder(requireActivity())
                .setTitle("温馨提示")
                .setContent("确定退出登录？")
                .setPositiveButton(resources.getText(R.string.btn_ok).toString()) {
                    //关闭popup
                    popup?.dismiss()
                    // MainActivity receives the event, signs out and relaunches to login
                    EventBus.getDefault().post(LogoutEvent(true, 1))
                }
                .setNegativeButton(resources.getText(R.string.btn_cancel).toString()) { popup?.dismiss() }
                .create(1)
            //显示
            popup?.showPopupWindow()
        }
    }

    /**
     * Auto-reconnect is only persisted; unlike network lock, no baseSetting event is posted for
     * it.
     */
    private fun onAutoReconnectChanged(button: SwitchButton, isChecked: Boolean) {
        SettingsCache.setAutoReconnecting(isChecked)
    }

    /**
     * Network lock is saved and also broadcast, because other observers of baseSetting react to
     * networkLocked; the event is tagged as this screen's own, so it leaves the specify-apps hint.
     */
    private fun onNetworkLockChanged(button: SwitchButton, isChecked: Boolean) {
        SettingsCache.setNetworkLock(isChecked)
        val baseSettingEvent = BaseSettingEvent()
        baseSettingEvent.isBtnStatusChanged = true
        baseSettingEvent.networkLocked = isChecked
        baseSettingEvent.destination = "SettingFragment"
        appViewModel.baseSetting.setValue(baseSettingEvent)
    }

    /**
     * Allow-rating is only persisted, with no event posted.
     */
    private fun onAllowRatingChanged(button: SwitchButton, isChecked: Boolean) {
        SettingsCache.setAllowedDiscuss(isChecked)

    }


    /**
     * The hint text and colour switch together: blue for the enabled state, dark gray for the
     * disabled state.
     */
    private fun updateSpecifyAppsHint(isChecked: Boolean) {
        if (isChecked) {
            requireView().findViewById<ConfigItemView>(R.id.menuSpecifyApps).setConfigItemHint("开启")
            requireView().findViewById<ConfigItemView>(R.id.menuSpecifyApps)
                .setConfigItemHintTextColor(ContextCompat.getColor(requireActivity(), R.color.colorBlue))
        } else {
            requireView().findViewById<ConfigItemView>(R.id.menuSpecifyApps).setConfigItemHint("关闭")
            requireView().findViewById<ConfigItemView>(R.id.menuSpecifyApps)
                .setConfigItemHintTextColor(ContextCompat.getColor(requireActivity(), R.color.colorDarkGray))
        }
    }


    /**
     * vpn模式选择
     */
    override fun onModeSelected(message: String) {
        // 修改 configItemHint 的文本为用户选择的模式
        requireView().findViewById<ConfigItemView>(R.id.menuVpnMode).setConfigItemHint(message)

        // 保存用户选择
        SettingsCache.setVpnMode(message)

        // 创建事件并通知 appViewModel
        val baseSettingEvent = BaseSettingEvent()
        baseSettingEvent.isBtnStatusChanged = true
        baseSettingEvent.vpnMode = message // 用于传递 vpnMode
        // Tagging the event with this screen's name makes onSettingEvent skip the specify-apps
        // hint update when this event comes back through the shared baseSetting.
        baseSettingEvent.destination = "SettingFragment"
        // This event also reaches this fragment's own observer. The destination tag keeps that
        // observer from changing the specify-apps hint.
        appViewModel.baseSetting.setValue(baseSettingEvent)
    }


    override fun initImmersionBar() {
        // titleBar pads the toolbar so it sits below the transparent status bar instead of under
        // it.
        ImmersionBar.with(this)
            .transparentStatusBar()
            .statusBarDarkFont(false)
            .keyboardEnable(true)
            .titleBar(view?.findViewById<View>(R.id.toolbar))
            .init()
    }

    override fun createObserver() {
        super.createObserver()
        // Observing with viewLifecycleOwner detaches the observer when the view is destroyed. That
        // keeps the requireView calls in onSettingEvent from running without a view.
        appViewModel.baseSetting.observe(
            viewLifecycleOwner
        ) { baseSettingEvent: BaseSettingEvent? ->
            // The shared event starts at null (AppViewModel), which is skipped.
            onSettingEvent(
                baseSettingEvent ?: return@observe
            )
        }
    }


    override fun getLayoutId(): Int = R.layout.fragment_settings

    /**
     * The hints are filled before initClickListeners runs, so the VPN mode popup reads the stored
     * mode from the row.
     */
    override fun initView(savedInstanceState: Bundle?) {
        //初始化toolbar
        requireView().findViewById<Toolbar>(R.id.toolbar).initClose(getString(R.string.mine_setting)) {
            nav().navigateUp()
        }
        // While the settings screens are open, preference changes are copied into the VPN core's store.
        ViewModelProvider(this).get(SettingsViewModel::class.java)
        requireView().findViewById<ConfigItemView>(R.id.menuNetworkLock).setContext(requireActivity())
        //初始化顶部信息
        requireView().findViewById<ConfigItemView>(R.id.menuVpnMode).setConfigItemHint(SettingsCache.vpnMode)
        // The first specify-apps state comes from ConfigStore rather than SettingsCache. Later
        // changes arrive as untagged baseSetting events.
        updateSpecifyAppsHint(ConfigStore.getAppSelectionEnabled())
        // The badge is only shown here. It is cleared by a hideBadge event from the
        // avoid-interrupt screen.
        if (SettingsCache.showRedCircle) {
            requireView().findViewById<ConfigItemView>(R.id.menuAvoidInterrupt).showTitleBadge()
        }
        initClickListeners()
    }

    /**
     * Nothing is loaded lazily. All state is read in initView.
     */
    override fun lazyLoadData() {


    }
}
