/*
 * Shows the signed-in user's account details and links to the verification and password screens.
 * Every label is filled from SettingsCache.user, never from the observed value. The refresh runs
 * whenever appViewModel.userInfo emits a non-null value and again on every onResume. The cache
 * must therefore hold a user before either of those happens.
 */
package com.selsarex.ttfly.ui.fragment.me

import android.graphics.Color
import android.os.Bundle

import com.blankj.utilcode.util.LogUtils
import com.gyf.immersionbar.ImmersionBar
import com.selsarex.ttfly.R
import com.selsarex.ttfly.app.base.BaseFragment
import com.selsarex.ttfly.app.ext.initClose
import com.selsarex.ttfly.util.DateUtils
import com.selsarex.ttfly.util.MembershipChecker
import com.selsarex.ttfly.util.SettingsCache
import com.selsarex.ttfly.databinding.FragmentAccountCenterBinding
import com.selsarex.ttfly.viewmodel.state.MainFragmentViewModel

import kotlinx.android.synthetic.main.fragment_account_center.*

import me.hgj.jetpackmvvm.ext.view.clickNoRepeat
import me.hgj.jetpackmvvm.ext.nav
import me.hgj.jetpackmvvm.ext.navigateAction

class AccountCenterFragment: BaseFragment<MainFragmentViewModel, FragmentAccountCenterBinding>() {
    override fun getLayoutId(): Int {
        return R.layout.fragment_account_center
    }

    override fun initImmersionBar() {

        // The status bar is made transparent with light icons, and titleBar offsets the toolbar
        // below it.
        ImmersionBar.with(this)
            .transparentStatusBar()
            .statusBarDarkFont(false)
            .keyboardEnable(true)
            .titleBar(toolbar)
            .init()

    }
    override fun createObserver() {
        super.createObserver()

        // Tied to the view's lifecycle, so the callback stops when this fragment's view is gone.
        appViewModel.userInfo.observe(viewLifecycleOwner) { value ->
            LogUtils.d("-------------用户中心")
            value?.let {
                // The emitted value only triggers the refresh, so SettingsCache must be updated
                // before userInfo posts.
                refreshUserInfoViews()
            }
        }
    }

    private fun refreshUserInfoViews(){

        // The !! throws if no user is cached, and onResume reaches this unconditionally.
        val payload = SettingsCache.user!!
        tv_mobile.text = "${payload.countrycode} ${payload.username}"

        if (MembershipChecker.isCertified()){
            tv_verify_status.text = "已认证"
            tv_verify_status.setTextColor(Color.parseColor("#4580ff"))
        }else{
            tv_verify_status.text = "未认证"
            tv_verify_status.setTextColor(Color.parseColor("#999999"))
        }


        // Only two labels exist, so any unexpired account shows the ordinary-member text whatever
        // its level.
        if (MembershipChecker.hasExpired()){
            tv_vip_status.text ="会员已到期"
        }else{
            tv_vip_status.text ="普通会员"
        }

        // expiration is stored in seconds
        val tm = payload.expiration?.toLong()!! * 1000
        // For example, 1700000000 seconds becomes 1700000000000 ms before formatting, and a null
        // expiration makes the !! throw.
        tv_time.text = DateUtils.formatMillis(tm,"yyyy-MM-dd HH:mm")

        tv_online_num.text = payload.maxonline

    }

    override fun onResume() {
        super.onResume()
        // Refreshing here picks up cache changes made while another screen was on top, even
        // without a userInfo emission.
        refreshUserInfoViews()
    }



    override fun initView(savedInstanceState: Bundle?) {
        toolbar.initClose(
            getString(R.string.mine_account_center),
        ) {
            nav().navigateUp()
        }

        ll_verified.clickNoRepeat {
            nav().navigateAction(R.id.action_to_verifiedUserFragment)
        }

        ll_password.clickNoRepeat {
            // The target screen receives its heading through the "title" argument.
            nav().navigateAction(
                R.id.action_to_modifyPasswordFragment,
                Bundle().also {
                    it.putString("title", getString(R.string.title_modify_password))
                })
        }


    }

    override fun lazyLoadData() {

    }
}
