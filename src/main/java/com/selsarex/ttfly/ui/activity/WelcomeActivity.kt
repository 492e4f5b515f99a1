/*
 * Shows a three-page welcome pager built from the parallel titles and guideImages arrays. When the
 * last page is selected, the "experience now" container appears, and it stays visible afterwards.
 * Tapping its text clears the first-launch flag in SettingsCache, opens LoginActivity and finishes
 * with a fade. The intent gets a register action only when SettingsCache says the user has not
 * registered.
 */
package com.selsarex.ttfly.ui.activity

import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.just.agentweb.AgentWeb
import com.selsarex.ttfly.R
import com.selsarex.ttfly.app.base.BaseActivity
import com.selsarex.ttfly.util.SettingsCache
import com.selsarex.ttfly.data.bean.BannerResponse
import com.selsarex.ttfly.databinding.ActivityGuideBinding
import com.selsarex.ttfly.ui.adapter.WelcomeBannerAdapter
import com.zhpan.bannerview.BannerViewPager
import me.hgj.jetpackmvvm.base.viewmodel.BaseViewModel
import me.hgj.jetpackmvvm.ext.view.clickNoRepeat
import me.hgj.jetpackmvvm.ext.view.visible

/**
 * 描述　: 闪屏
 */
class WelcomeActivity : BaseActivity<BaseViewModel, ActivityGuideBinding>() {

    /**
     * 多页面引导页图片
     */
    private val guideImages = arrayOf(
        R.drawable.guide1,
        R.drawable.guide2,
        R.drawable.guide3
    )
    /**
     * 多页面引导页 Title
     */
    private val titles = arrayOf("专属路线  极速体验", "多端支持  随时畅玩", "智能择优  稳定连接")

    private var agentWeb: AgentWeb? = null
    /**
     * Set at the start of initView, so using it before then throws.
     */
    private lateinit var mViewPager: BannerViewPager<BannerResponse>

    override fun getLayoutId(): Int {
        return R.layout.activity_guide
    }

    override fun initView(savedInstanceState: Bundle?) {
        mViewPager = findViewById(R.id.banner_view)
        //刷新数据
        val list = arrayListOf<BannerResponse>()
        // Loops over the indices of titles, so guideImages needs at least as many entries; both
        // arrays hold three.
        titles.indices.forEach {
            val bean = BannerResponse()
            bean.title = titles[it]
            bean.drawablePath = guideImages[it]
            list.add(bean)
        }
        mViewPager.setIndicatorSliderRadius(8, 12)
        mViewPager.setAdapter(WelcomeBannerAdapter())
        // Binds the banner to this activity's lifecycle.
        mViewPager.setLifecycleRegistry(lifecycle)
        // Registered before create(list) so the selection of every page, including the first,
        // reaches this callback. With three items, only position 2 reveals the container.
        mViewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                if (position == list.size - 1) {
                    findViewById<LinearLayout>(R.id.experienceNow).visible()
                }
            }
        })
        // Hands the built list to the banner. Nothing is shown before this call.
        mViewPager.create(list)
        val tvExperience = findViewById<TextView>(R.id.tvexperienceNow)
        // clickNoRepeat ignores rapid repeat taps, so one burst of taps starts LoginActivity once.
        tvExperience.clickNoRepeat {
            startLoginActivity()
        }
    }

    private fun startLoginActivity() {
        // Cleared before leaving the welcome screen.
        SettingsCache.firstIn = false
        startActivity(Intent(this, LoginActivity::class.java).apply {
            // When the user is registered, the intent carries no action.
            if (!SettingsCache.registered) {
                action = "com.wanlcc.jiasujingl.LoginActivity.DoRegister"
            }
        })
        // finish comes before overridePendingTransition so the fade applies to this activity's
        // exit.
        finish()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    /**
     * Replaces the default back behaviour with a finish that waits for any shared-element
     * transition.
     */
    override fun onBackPressed() {
        this.finishAfterTransition()
    }


    override fun onDestroy() {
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
}
