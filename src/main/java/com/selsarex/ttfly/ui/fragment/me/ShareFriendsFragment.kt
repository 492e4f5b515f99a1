/*
 * Shows the invite screen: the user's invite code, a share description and an invite-stats area,
 * all filled from SettingsCache. initView builds the share text once and uses it for both the
 * share button and the toolbar menu item. Tapping the code copies it to the clipboard. If the user
 * is logged in, initView asks shareViewModel to load recommend stats. The observer set up in
 * createObserver then passes each result to handleShareResult, which fills the invite count and
 * day count.
 */
package com.selsarex.ttfly.ui.fragment.me

import android.os.Bundle
import android.view.View
import androidx.fragment.app.viewModels
import com.blankj.utilcode.util.ToastUtils
import com.gyf.immersionbar.ImmersionBar
import com.selsarex.ttfly.R
import com.selsarex.ttfly.app.base.BaseFragment
import com.selsarex.ttfly.app.ext.initClose
import com.selsarex.ttfly.util.ClipboardUtils
import com.selsarex.ttfly.util.SettingsCache
import com.selsarex.ttfly.util.ShareHelper
import com.selsarex.ttfly.data.bean.RecommendResponse
import com.selsarex.ttfly.databinding.FragmentShareBinding
import com.selsarex.ttfly.viewmodel.request.RequestShareInfoViewModel
import kotlinx.android.synthetic.main.fragment_share.*
import me.hgj.jetpackmvvm.base.appContext
import me.hgj.jetpackmvvm.ext.nav
import me.hgj.jetpackmvvm.ext.parseState
import me.hgj.jetpackmvvm.ext.util.toHtml
import me.hgj.jetpackmvvm.ext.view.clickNoRepeat
import me.hgj.jetpackmvvm.state.ResultState

class ShareFriendsFragment : BaseFragment<RequestShareInfoViewModel, FragmentShareBinding>() {
    override fun createObserver() {
        super.createObserver()
        shareViewModel.recommendLiveData.observe(this) { handleShareResult(it) }
    }
    override fun getLayoutId(): Int = R.layout.fragment_share
    override fun initImmersionBar() {
        ImmersionBar.with(this)
            .transparentStatusBar()  //透明状态栏
            .statusBarDarkFont(false)
            .keyboardEnable(true)
            .titleBar(toolbar)
            .init()
    }
    override fun initView(savedInstanceState: Bundle?) {
        toolbar.initClose("邀请好友") {
            this@ShareFriendsFragment.nav().navigateUp()
        }
        val code = SettingsCache.user?.code
        // An empty code shows the placeholder, and the copy handler below reads this view's text,
        // so tapping it copies the placeholder.
        tv_shareCode.text = if (code!!.isEmpty()) "无" else code
        val baseInfo = SettingsCache.baseInfo
        val shareremark: CharSequence? = baseInfo?.shareremark?.toHtml()
        // the remark may still hold HTML markup after the first decode
        if (shareremark.toString().contains("</font>")) {
            // The eight leading spaces act as a first-line indent for the description.
            tv_share_des.text = "        ".plus(shareremark.toString().toHtml())
        } else {
            tv_share_des.text = "        ".plus(shareremark.toString())
        }
        // The {code} placeholder is replaced with the user's code before HTML decoding and
        // trimming, so "Join with {code}" and code AB12 give "Join with AB12". A missing sharetxt
        // yields an empty string.
        val sharetxt = (SettingsCache.baseInfo?.sharetxt ?: "").replace("{code}", code).toHtml().toString().trim()
        btn_share.clickNoRepeat {
            ShareHelper.shareText(requireActivity(), sharetxt, getString(R.string.mine_share_friend))
        }
        // Stats are only requested when logged in, so otherwise the count views keep whatever the
        // layout sets.
        if (SettingsCache.login) {
            shareViewModel.loadRecommend()
        }
        val tj = SettingsCache.user?.tuijian
        // The inviter section is only shown when tuijian is non-empty.
        if (tj!!.length > 0) {
            tv_invite_me.visibility = View.VISIBLE
            ll_invite_me.visibility = View.VISIBLE
            tv_share_phone.text = SettingsCache.user?.tuijian
        }
        toolbar.inflateMenu(R.menu.menu_share_blue)
        toolbar.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.menu_share -> {
                    ShareHelper.shareText(
                        requireActivity(),
                        sharetxt,
                        getString(R.string.mine_share_friend)
                    )
                }
            }
            // Returning true marks every menu click as handled, not only menu_share.
            true
        }
        tv_shareCode.clickNoRepeat {
            val text = tv_shareCode.text.toString()
            // The toast appears only when the copy reports success.
            if (ClipboardUtils.copyToClipboard(text, appContext)) {
                ToastUtils.showShort("复制成功")
            }
        }
    }

    /**
     * A lazy delegate, so it is created on first use from createObserver or initView.
     */
    private val shareViewModel by viewModels<RequestShareInfoViewModel>()
    override fun lazyLoadData() {
    }
    private fun handleShareResult(resultState: ResultState<RecommendResponse>) {
        parseState(resultState, { data ->
            tv_invite_num.text = if (data.count.isNullOrEmpty()) "0" else data.count
            tv_day_num.text = if (data.give_min.isNullOrEmpty()) "0" else data.give_min
        })
    }
}
