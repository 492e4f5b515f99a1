/*
 * Hosts three tab pages in a ViewPager2 that only changes page through code, driven by taps on the
 * bottom navigation bar or by success events from the shared app view model. Every page selection,
 * and every return to the main destination in the nav graph, reapplies an ImmersionBar status bar
 * setup for the current tab. A badge is attached to a bottom bar item when the cached client
 * version differs from a fixed string or certification fails. Tapping the third tab hides that
 * badge.
 */
package com.selsarex.ttfly.ui.fragment.main

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.Navigation
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.gyf.immersionbar.ImmersionBar
import com.selsarex.ttfly.R
import com.selsarex.ttfly.app.base.BaseFragment
import com.selsarex.ttfly.app.ext.bindNavigationSelection
import com.selsarex.ttfly.app.ext.setNavigationItems
import com.selsarex.ttfly.util.MembershipChecker
import com.selsarex.ttfly.util.SettingsCache
import com.selsarex.ttfly.data.event.SuccessEvent
import com.selsarex.ttfly.databinding.FragmentMainBinding
import com.selsarex.ttfly.ui.fragment.me.MineFragment
import com.selsarex.ttfly.viewmodel.request.RequestUserInfoViewModel
import com.selsarex.ttfly.viewmodel.state.MainFragmentViewModel
import kotlinx.android.synthetic.main.fragment_main.*
import q.rorbin.badgeview.Badge
import q.rorbin.badgeview.QBadgeView

class MainFragment : BaseFragment<MainFragmentViewModel, FragmentMainBinding>() {

    // 底部导航的提示角标
    private var badgeView: Badge? = null

    // 用户数据请求 viewModel
    private val userInfoViewModel: RequestUserInfoViewModel by viewModels()

    // 版本不是 1.2.2.3 或未认证时，在指定导航项上显示角标（只创建一次）
    private fun updateBadge(currentItem :Int) {
        val versionInfo = SettingsCache.versionInfo
        val clientVersion = versionInfo?.ver
        val inviteCertified = MembershipChecker.isCertified()
        if (("1.2.2.3" != clientVersion || !inviteCertified) && badgeView == null) {
            badgeView = QBadgeView(context)
                .bindTarget(mainBottom.getBottomNavigationItemView(currentItem)).setGravityOffset(40f, 5f, true).setBadgeNumber(-1)
        }
    }

    private fun hideBadge() {
        // Hides without animation. Does nothing if no badge was ever created.
        badgeView?.hide(false)
    }

    override fun getLayoutId() = R.layout.fragment_main
    override fun initView(savedInstanceState: Bundle?) {
        // Swiping is disabled so the page changes only through setCurrentItem, which keeps the
        // pager in step with the bottom bar.
        mainViewpager.isUserInputEnabled = false
        // With a limit of 3 and only 3 pages, every page that has been created stays alive instead
        // of being destroyed when off screen.
        mainViewpager.offscreenPageLimit = 3
        mainViewpager.adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount() = 3

            override fun createFragment(position: Int): Fragment {
                return when(position) {
                    0 -> HomeFragment.newInstance()
                    1 -> PurchaseFragment.newInstance()
                    2 -> MineFragment.create()
                    else -> HomeFragment.newInstance()
                }
            }
        }

        // 页面切换时更新状态栏
        mainViewpager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback(){
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // Also runs for page changes made in code, such as setCurrentPage, not only for
                // taps.
                updateStatusBar(position)
            }
        })

        // 底部导航条
        mainBottom.bindNavigationSelection {
            when(it){
                R.id.menu_home -> {
                    // false jumps straight to the page without a scroll animation.
                    mainViewpager.setCurrentItem(0, false)
                }
                R.id.menu_pay -> {
                    mainViewpager.setCurrentItem(1, false)
                }
                R.id.menu_mine -> {
                    mainViewpager.setCurrentItem(2, false)
                    hideBadge()
                }
            }
        }

        mainBottom.setNavigationItems(R.id.menu_home, R.id.menu_pay, R.id.menu_mine)

        // Uses the activity's nav host. If the fragment has no activity, navController is null and
        // no listener is registered.
        val navController = activity?.let { Navigation.findNavController(it, R.id.main_fragment) }
        navController?.addOnDestinationChangedListener(object : NavController.OnDestinationChangedListener{
            override fun onDestinationChanged(controller: NavController, destination: NavDestination, arguments: Bundle?) {
                // Fires for every destination change in the graph; only returning to mainFragment
                // reapplies the status bar for the current tab and rechecks the badge on item 2.
                // A listener left from a destroyed view (the return builds a new one) does nothing.
                if (view != null && controller.currentDestination != null && destination.id == R.id.mainFragment) {
                    updateStatusBar(mainBottom.currentItem)
                    updateBadge(2)
                }
            }
        })
    }
    fun initListener() {

    }

    // 收到成功事件后切换页面
    private fun onSuccessEvent(event :SuccessEvent){
        // Events with success false are ignored, and the page stays where it is.
        if (event.success){
            setCurrentPage(event.item, event.smoothScroller)
        }
    }

    // 消息订阅
    override fun initData() {
        super.initData()
        appViewModel.successEvent.observe(this, Observer<SuccessEvent?> {
            // null until a page switch is asked for (AppViewModel's initial value)
            it?.let { onSuccessEvent(it) }
        })
    }

    override fun lazyLoadData() {
    }

    /**
     * Moves the pager and then the bottom bar itself, because the pager's page callback only
     * updates the status bar and never selects a bar item.
     */
    private fun setCurrentPage(item :Int, smoothScroller :Boolean){
        mainViewpager.setCurrentItem(item, smoothScroller)
        mainBottom.currentItem = item
    }

    /**
     * 根据当前选中页面更新状态栏
     */
    private fun updateStatusBar(currentItem :Int) {
        // Any item outside 0 to 2 leaves the status bar as it is.
        when(currentItem) {
            0 -> ImmersionBar.with(this).transparentStatusBar().statusBarDarkFont(false).keyboardEnable(true).titleBar(toolbar).init()
            // Only the second tab watches the keyboard. While it is open, the bottom bar and
            // ll_buy_content are removed from layout, and both come back when it closes.
            1 -> ImmersionBar.with(this).transparentStatusBar().statusBarDarkFont(false).keyboardEnable(true).setOnKeyboardListener { isPopup, keyboardHeight ->
                if (isPopup) {
                    mainBottom.visibility = View.GONE
                    ll_buy_content.visibility = View.GONE
                }else{
                    mainBottom.visibility = View.VISIBLE
                    ll_buy_content.visibility = View.VISIBLE
                }
            }.titleBar(toolbar).init()
            2 -> ImmersionBar.with(this).transparentStatusBar().statusBarDarkFont(false).keyboardEnable(true).titleBar(toolbar).init()
        }
    }


}
