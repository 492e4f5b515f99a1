package com.selsarex.ttfly

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory
import androidx.navigation.Navigation
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import apiserver.ApiServer
import com.selsarex.ttfly.network.apiService
import com.selsarex.ttfly.ui.activity.MainActivity
import com.selsarex.ttfly.ui.fragment.main.HomeFragment
import com.selsarex.ttfly.util.SettingsCache
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import tunnel.TunnelReceiver

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        server.requireCertification = false
    }

    /** Stands in for MainFragment until it is in the build: Home is page 0 of its ViewPager2. */
    class MainHost : Fragment() {
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            ViewPager2(inflater.context).apply {
                id = View.generateViewId()
                adapter = object : FragmentStateAdapter(this@MainHost) {
                    override fun getItemCount() = 1
                    override fun createFragment(position: Int): Fragment = HomeFragment.newInstance()
                }
            }
    }

    /** A user registered on the server and logged in through it, as the splash leaves things. */
    private fun loggedIn(mobile: String): ApiServer.Account {
        val account = ApiServer.Account("u$mobile", mobile, "secret1", "T$mobile", null)
        server.accounts[mobile] = account
        runBlocking {
            SettingsCache.baseInfo = apiService.getBaseInfo("base").data
            SettingsCache.versionInfo = apiService.getVersionInfo("getver", "android").data
            SettingsCache.user = apiService.login("login", "device", mobile, "secret1").data
        }
        SettingsCache.setFirst(false)
        SettingsCache.firstIn = false
        return account
    }

    /** MainActivity as the splash starts it, settled on its first page. */
    private fun launchMain(): MainActivity {
        val controller = Robolectric.buildActivity(MainActivity::class.java)
        controller.get().supportFragmentManager.fragmentFactory = object : FragmentFactory() {
            override fun instantiate(classLoader: ClassLoader, className: String): Fragment =
                if (className.endsWith(".MainFragment")) MainHost() else super.instantiate(classLoader, className)
        }
        activity = controller.setup().get()
        settle { home()?.view?.findViewById<TextView>(R.id.textConnectStatus) != null }
        return activity
    }

    private fun home(): HomeFragment? = activity.supportFragmentManager.fragments.flatMap { host ->
        host.childFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }
    }.filterIsInstance<HomeFragment>().firstOrNull()

    private fun homeView(): View = home()!!.requireView()

    private fun homeText(id: Int): String = homeView().findViewById<TextView>(id).text.toString()

    @Test
    fun connectingAsksForALineAppliesItAndStartsTheTunnel() {
        loggedIn("13800000001")
        launchMain()
        assertEquals("未连接", homeText(R.id.textConnectStatus))
        tap(homeView().findViewById(R.id.btnConnect))
        assertTrue(settle(5000) { homeText(R.id.textConnectStatus) == "已连接" })
        val running = TunnelReceiver.running()!!
        assertEquals("127.0.0.1", running["address"].asString)
        println(running)
        println(dialogTexts())
    }
}
