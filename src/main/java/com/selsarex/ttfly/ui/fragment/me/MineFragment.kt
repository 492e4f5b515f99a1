/*
 * Builds the account page: it shows the cached user's name, expiry time, connection limit,
 * certification and membership state, and red-dot badges, and it turns each row tap into a
 * navigation action or a toast. Loading starts in lazyLoadData. A successful result is written to
 * SettingsCache.user and then published through the shared appViewModel.userInfo, whose observer
 * calls refreshUi. A failed result logs the user out and posts a LogoutEvent once the dialog
 * button is pressed. The three badges are created lazily inside refreshUi and kept in fields, so
 * later clicks and the navigation listener can hide them.
 */
package com.selsarex.ttfly.ui.fragment.me

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.viewModels
import androidx.navigation.Navigation
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ToastUtils
import com.gyf.immersionbar.ImmersionBar
import com.selsarex.ttfly.R
import com.selsarex.ttfly.app.base.BaseFragment
import com.selsarex.ttfly.app.ext.showMessageSingleBtn
import com.selsarex.ttfly.util.DateUtils
import com.selsarex.ttfly.util.MembershipChecker
import com.selsarex.ttfly.util.SettingsCache
import com.selsarex.ttfly.data.bean.LogoutEvent
import com.selsarex.ttfly.data.event.SuccessEvent
import com.selsarex.ttfly.databinding.FragmentMeBinding
import com.selsarex.ttfly.viewmodel.request.RequestUserInfoViewModel
import com.selsarex.ttfly.viewmodel.state.MainFragmentViewModel
import me.hgj.jetpackmvvm.ext.nav
import me.hgj.jetpackmvvm.ext.navigateAction
import me.hgj.jetpackmvvm.ext.parseState
import me.hgj.jetpackmvvm.ext.view.clickNoRepeat
import org.greenrobot.eventbus.EventBus
import q.rorbin.badgeview.Badge
import q.rorbin.badgeview.QBadgeView

class MineFragment : BaseFragment<MainFragmentViewModel, FragmentMeBinding>() {

    /**
     * Request view model scoped to this fragment; its userInfoLiveData carries the load result
     * that createObserver handles.
     */
    private val viewModel: RequestUserInfoViewModel by viewModels()

    /**
     * A null value means no badge has been made yet, which lets refreshUi create each badge at
     * most once per fragment instance.
     */
    private var verifyBadge: Badge? = null

    private var aboutUsBadge: Badge? = null

    private var settingBadge: Badge? = null

    /**
     * Does nothing on visibility; loading happens in lazyLoadData instead.
     */
    override fun onVisible() {
    }

    override fun initImmersionBar() {
        // Makes the status bar transparent with light icons and treats the toolbar as the title
        // bar, so the toolbar's content sits below the status bar.
        ImmersionBar.with(this).transparentStatusBar().statusBarDarkFont(false).keyboardEnable(true)
                .titleBar(view?.findViewById<View>(R.id.toolbar)).init()
    }

    /**
     * Each row uses the debounced clickNoRepeat, so a quick double tap does not push the same
     * destination twice.
     */
    private fun initClick() {
        requireView().findViewById<View>(R.id.layoutAccountInfo).clickNoRepeat {
            nav().navigateAction(R.id.action_to_accountCenterFragment)
        }

        requireView().findViewById<View>(R.id.rl_goPurchase).clickNoRepeat {
            // Certified users do not navigate here; a SuccessEvent goes out on the shared
            // appViewModel, and other observers read its item and smoothScroller values.
            if (MembershipChecker.isCertified()) {
                val successEvent = SuccessEvent().apply {
                    success = true
                    item = 1
                    smoothScroller = false
                }
                appViewModel.successEvent.postValue(successEvent)
            } else {
                nav().navigateAction(R.id.action_to_verifiedUserFragment)
            }
        }

        requireView().findViewById<View>(R.id.imageBanner).clickNoRepeat {
            nav().navigateAction(R.id.action_to_shareToFriendsFragment)
        }

        requireView().findViewById<View>(R.id.ll_verified).clickNoRepeat {
            nav().navigateAction(R.id.action_to_verifiedUserFragment)
        }

        requireView().findViewById<View>(R.id.ll_current_online).clickNoRepeat {
            nav().navigateAction(R.id.action_to_currentOnlineFragment)
        }

        requireView().findViewById<View>(R.id.ll_order_record).clickNoRepeat {
            nav().navigateAction(R.id.action_to_orderListFragment)
        }

        requireView().findViewById<View>(R.id.ll_message_center).clickNoRepeat {
            nav().navigateAction(R.id.action_to_messageCenterFragment)
        }

        requireView().findViewById<View>(R.id.ll_using_help).clickNoRepeat {
            val bundle = Bundle().apply {
                putString("webTitle", "帮助与反馈")
                // A missing help address in the cached base info becomes an empty string rather
                // than null.
                putString("webUrl", SettingsCache.baseInfo?.help ?: "")
            }
            nav().navigateAction(R.id.action_to_webViewFragment, bundle)
        }

        requireView().findViewById<View>(R.id.ll_contact_customer).clickNoRepeat {
            val userInfo = SettingsCache.user
            // Shows the cached user's contact as a toast; a null user or an empty contact falls
            // back to the fixed text.
            val qq = userInfo?.contact
            if (!qq.isNullOrEmpty()) {
                ToastUtils.showShort(qq)
            } else {
                ToastUtils.showShort("QQ:55555555")
            }
        }

        requireView().findViewById<View>(R.id.ll_about_us).clickNoRepeat {
            // Hides the about badge with animation before navigating away.
            if (aboutUsBadge != null)
                aboutUsBadge?.hide(true)
            nav().navigateAction(R.id.action_to_aboutUsFragment)
        }

        requireView().findViewById<View>(R.id.ll_setting).clickNoRepeat {
            // Settings are refused only when isRunning holds exactly 31; a null status, which
            // means no value has been set yet, still opens settings.
            val currentStatus = appViewModel.isRunning.value
            // 状态 31 时不允许修改设置
            if (currentStatus == null || currentStatus != 31) {
                if (settingBadge != null){
                    settingBadge?.hide(true)
                }
                nav().navigateAction(R.id.action_to_settingsFragment)
            } else {
                ToastUtils.showShort("请断开连接后再修改设置")
            }
        }
    }

    /**
     * 刷新显示信息
     */
    private fun refreshUi() {
        // Needs SettingsCache.user to be set, which the success branch in createObserver does
        // before it publishes userInfo. Expiration is treated as seconds and scaled to
        // milliseconds, so 1700000000 becomes 1700000000000 before formatting.
        val userInfo = SettingsCache.user!!
        requireView().findViewById<TextView>(R.id.textAccountName).text = userInfo.username
        requireView().findViewById<TextView>(R.id.textExpirationDate).text =
            "到期时间：${DateUtils.formatMillis(userInfo.expiration?.toLong()!! * 1000L, "yyyy-MM-dd HH:mm")}"
        requireView().findViewById<TextView>(R.id.textDeviceCount).text =
            "同时连接数：${userInfo.maxonline}"

        // 显示会员状态
        val isVerified = MembershipChecker.isCertified()
        val isExpired = MembershipChecker.isAccountExpired()
        if (isVerified) {
            requireView().findViewById<TextView>(R.id.tv_verify_status).text = "已认证"
            requireView().findViewById<TextView>(R.id.tv_verify_status).setTextColor(Color.parseColor("#4580ff"))
            if (isExpired) {
                requireView().findViewById<ImageView>(R.id.imageMembershipVip).setImageResource(R.drawable.member)
                requireView().findViewById<TextView>(R.id.textMemberShipStatus).text = "会员已到期"
                requireView().findViewById<TextView>(R.id.textGoPurchase).text = "立即购买"
            } else {
                requireView().findViewById<ImageView>(R.id.imageMembershipVip).setImageResource(R.drawable.member02)
                requireView().findViewById<TextView>(R.id.textMemberShipStatus).text = "您已开通易加速会员"
                requireView().findViewById<TextView>(R.id.textGoPurchase).text = "立即续费"
            }
            // Hides the badge without animation; the field stays non-null, so the badge is never
            // created again.
            verifyBadge?.hide(false)
        } else {
            requireView().findViewById<TextView>(R.id.textMemberShipStatus).text = "您尚未进行实名认证"
            requireView().findViewById<TextView>(R.id.textGoPurchase).text = "立即认证"
            requireView().findViewById<TextView>(R.id.tv_verify_status).text = "未认证"
            requireView().findViewById<TextView>(R.id.tv_verify_status).setTextColor(Color.parseColor("#999999"))
            if (verifyBadge == null)
                // With QBadgeView, a badge number of -1 draws a plain dot instead of a count.
                verifyBadge = QBadgeView(activity).bindTarget(requireView().findViewById<TextView>(R.id.tv_verify_title))
                    .setGravityOffset(0F, 1F, true).setBadgeNumber(-1)
        }

        // The about badge appears whenever the cached version differs from the hard-coded string,
        // including when versionInfo is null, because null compares unequal.
        if (SettingsCache.versionInfo?.ver != "1.2.2.3" && null == aboutUsBadge) {
            aboutUsBadge = QBadgeView(activity).bindTarget(requireView().findViewById<TextView>(R.id.tv_about_us))
                .setGravityOffset(0F, 1F, true).setBadgeNumber(-1)
        }

        // The settings badge follows the showRedCircle flag; initView's listener hides it once the
        // flag turns false.
        if (SettingsCache.showRedCircle && null == settingBadge) {
            settingBadge = QBadgeView(activity).bindTarget(requireView().findViewById<TextView>(R.id.tv_setting))
                .setGravityOffset(0F, 1F, true).setBadgeNumber(-1)
        }
    }

    override fun createObserver() {
        super.createObserver()
        viewModel.userInfoLiveData.observe(this) { resultState ->
            parseState(resultState, { data ->
                SettingsCache.user = data
                // This order matters: the cache is written before userInfo is published, because
                // the refreshUi observer reads SettingsCache.user.
                appViewModel.userInfo.value = data
            }, { error ->
                // 服务器返回了错误信息，退出登录
                SettingsCache.logout()
                // Setting userInfo to null does not refresh the UI, because the observer ignores
                // null; LogoutEvent is posted only when the dialog button is pressed.
                appViewModel.userInfo.value = null
                showMessageSingleBtn(error.errorMsg, cancel = false) {
                    // 通知界面退出
                    EventBus.getDefault().post(LogoutEvent(true, 1))
                }
            })
        }

        appViewModel.verifiedEvent.observe(this) {
            // Null events are ignored; a successful verification refetches the user, and the
            // result comes back through userInfoLiveData.
            it ?: return@observe

            // 实名认证成功后更新用户信息
            if (it.success) {
                viewModel.getUserInfo(false)
            }
        }

        // 监听用户信息的变化并刷新界面
        appViewModel.userInfo.observe(viewLifecycleOwner) {
            it ?: return@observe
            refreshUi()
        }
    }

    override fun initView(savedInstanceState: Bundle?) {
        initClick()
        // Listens on the activity's main nav host; each time the destination becomes mainFragment
        // and showRedCircle is false, the settings badge is hidden.
        activity?.let { Navigation.findNavController(it, R.id.main_fragment) }
            ?.addOnDestinationChangedListener { controller, destination, _ ->
                if (controller.currentDestination != null) {
                    if (destination.id == R.id.mainFragment) {

                        val isShowRedCircle = SettingsCache.showRedCircle
                        if (!isShowRedCircle) {
                            LogUtils.d("-----------isShowRedCircle = ${isShowRedCircle}")
                            settingBadge?.let {
                                settingBadge?.hide(false)
                                LogUtils.d("-----------badge3 = ${isShowRedCircle}")
                            }
                        }
                    }
                }
            }
    }

    override fun lazyLoadData() {
        super.lazyLoadData()
        // Runs the first load, using the same false argument that the verifiedEvent handler
        // passes.
        viewModel.getUserInfo(false)
    }

    override fun getLayoutId() = R.layout.fragment_me

    companion object Factory {
        /**
         * Returns a new fragment with no arguments.
         */
        fun create() = MineFragment()
    }

}
