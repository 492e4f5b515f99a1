/*
 * Robolectric tests for the guide screen, WelcomeActivity. The tests check its three banner pages
 * and that the "experience now" button appears only on the last page. Tapping that button opens
 * LoginActivity, with the register action unless SettingsCache.registered is set. Each test jumps
 * the banner's ViewPager2 straight to page index 2 and runs the looper briefly before tapping.
 */
package com.selsarex.ttfly

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selsarex.ttfly.data.bean.BannerResponse
import com.selsarex.ttfly.ui.activity.LoginActivity
import com.selsarex.ttfly.ui.activity.WelcomeActivity
import com.selsarex.ttfly.util.SettingsCache
import com.zhpan.bannerview.BannerViewPager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WelcomeTest {

    private fun launch(): WelcomeActivity = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()

    @Test
    fun guideShowsThreePagesAndExperienceNowOnTheLastOpensRegister() {
        val guide = launch()
        val banner = guide.findViewById<BannerViewPager<BannerResponse>>(R.id.banner_view)
        assertEquals(3, banner.viewPager.adapter!!.itemCount)
        // A ViewPager2's first child is its internal RecyclerView, and that RecyclerView's child 0
        // is the first page's view.
        val first = (banner.viewPager.getChildAt(0) as RecyclerView).getChildAt(0)
        assertEquals("专属路线  极速体验", first.findViewById<TextView>(R.id.tv_banner_title).text.toString())
        val experience = guide.findViewById<View>(R.id.experienceNow)
        assertEquals(View.GONE, experience.visibility)
        // Jumps to page index 2 without animation. settle then lets the page-change callback show
        // the button.
        banner.viewPager.setCurrentItem(2, false)
        settle(300)
        assertEquals(View.VISIBLE, experience.visibility)
        tap(guide.findViewById(R.id.tvexperienceNow))
        val next = shadowOf(guide).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        // Without the registered flag, login is opened in register mode.
        assertEquals("com.wanlcc.jiasujingl.LoginActivity.DoRegister", next.action)
        // Going through the guide is expected to clear the first-run flag.
        assertFalse(SettingsCache.firstIn)
    }

    @Test
    fun aRegisteredUserGoesToPlainLogin() {
        // With this flag set, the same tap is expected to open login with no action.
        SettingsCache.registered = true
        val guide = launch()
        guide.findViewById<BannerViewPager<BannerResponse>>(R.id.banner_view).viewPager.setCurrentItem(2, false)
        settle(300)
        tap(guide.findViewById(R.id.tvexperienceNow))
        assertNull(shadowOf(guide).nextStartedActivity.action)
    }
}
