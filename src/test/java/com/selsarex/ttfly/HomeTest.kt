/*
 * Drives the Home page of MainActivity under Robolectric against a local API server: picking lines
 * and games, connecting, latency display, history, server-list caching, refusal prompts and
 * logout. Each test first puts a freshly registered, logged-in user into SettingsCache, then
 * launches MainActivity and waits for Home. It then taps real views and waits with settle until
 * the navigation destination or the texts change. Results are checked in what the tunnel reports
 * as running, SettingsCache, MMKV and the Home view model's isRunning value. Flags on server are
 * reset before and after each test, because a test that changes them would otherwise affect the
 * tests after it.
 */
package com.selsarex.ttfly

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.navigation.Navigation
import androidx.viewpager2.widget.ViewPager2
import apiserver.ApiServer
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.selsarex.ttfly.app.ext.toJson
import com.selsarex.ttfly.data.bean.GameResponse
import com.selsarex.ttfly.data.bean.ServersSonResponse
import com.selsarex.ttfly.network.apiService
import com.selsarex.ttfly.ui.activity.LoginActivity
import com.selsarex.ttfly.ui.activity.MainActivity
import com.selsarex.ttfly.ui.activity.SplashActivity
import com.selsarex.ttfly.ui.fragment.main.HomeFragment
import com.selsarex.ttfly.ui.fragment.main.PingResultUpdate
import com.selsarex.ttfly.util.SettingsCache
import com.selsarex.ttfly.vpn.util.IpLinesHolder
import com.tencent.mmkv.MMKV
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import tunnel.TunnelReceiver

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    /**
     * Read fresh on each use, so it is always the application Robolectric made for the current
     * test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var activity: MainActivity
    /**
     * Kept so that a second launchMain in the same test can tear down the earlier activity before
     * building a new one.
     */
    private var controller: ActivityController<MainActivity>? = null

    @Before
    fun setUp() {
        // The tests that need verification or a failing server set these flags themselves, so each
        // test starts with both back at their defaults.
        server.requireCertification = false
        server.available = true
    }

    @After
    fun tearDown() {
        server.requireCertification = false
        server.available = true
    }

    /** A user registered on the server stand-in and logged in through it, as the splash leaves things. */
    private fun loggedIn(mobile: String): ApiServer.Account {
        // Each test uses its own phone number, so accounts never collide in server.accounts; the
        // password is the one the login below sends.
        val account = ApiServer.Account("u$mobile", mobile, "secret1", "T$mobile", null)
        server.accounts[mobile] = account
        // Fills the cache the way the splash and login would: base info, version info, then the
        // user from a real login request with device "device".
        runBlocking {
            SettingsCache.baseInfo = apiService.getBaseInfo("base").data
            SettingsCache.versionInfo = apiService.getVersionInfo("getver", "android").data
            SettingsCache.user = apiService.login("login", "device", mobile, "secret1").data
        }
        // With both first-run flags cleared, MainActivity starts without the first-run steps.
        SettingsCache.setFirst(false)
        SettingsCache.firstIn = false
        return account
    }

    /** MainActivity as the splash starts it, settled on its first page, Home. */
    private fun launchMain(): MainActivity {
        // Pauses, stops and destroys any earlier activity before a new one is built, so a relaunch
        // within one test does not leave two live MainActivity instances.
        controller?.pause()?.stop()?.destroy()
        controller = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup()
        activity = controller!!.get()
        // Home counts as shown only once its connect-status text view exists.
        assertTrue(settle { home()?.view?.findViewById<TextView>(R.id.textConnectStatus) != null })
        return activity
    }

    /**
     * HomeFragment sits two fragment managers below the activity, so the search goes through every
     * host's children and their children. lastOrNull with a non-null view skips instances whose
     * view is gone, and it returns null once Home has been left.
     */
    private fun home(): HomeFragment? = activity.supportFragmentManager.fragments.flatMap { host ->
        host.childFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }
    }.filterIsInstance<HomeFragment>().lastOrNull { it.view != null }

    private fun homeView(): View = home()!!.requireView()

    private fun homeText(id: Int): String? = home()?.view?.findViewById<TextView>(id)?.text?.toString()

    /**
     * The destination id of the main graph's NavController; null before the graph has a
     * destination.
     */
    private fun destination(): Int? = Navigation.findNavController(activity, R.id.main_fragment).currentDestination?.id

    /** The view of the screen the main graph shows. */
    private fun screen(): View = activity.supportFragmentManager.findFragmentById(R.id.main_fragment)!!
        .childFragmentManager.primaryNavigationFragment!!.requireView()

    /**
     * Both conditions must hold together within 5 seconds, so a text left over from the previous
     * screen cannot pass.
     */
    private fun shows(destination: Int, text: String) = settle(5000) { destination() == destination && viewWithText(text, screen()) != null }

    /** The clickable row of a list that shows [text]. */
    private fun row(text: String, list: View = screen()): View = viewWithText(text, list)!!.parent as View

    /**
     * Depth-first search that returns the first TextView whose text equals the given text exactly,
     * or null.
     */
    private fun textView(root: View, text: String): View? = when {
        root is TextView && root.text.toString() == text -> root
        root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { textView(root.getChildAt(it), text) }
        else -> null
    }

    /**
     * The first toolbar menu item must be titled "完成" before it is triggered, so a wrong toolbar
     * fails here and not later.
     */
    private fun done() {
        val menu = screen().findViewById<Toolbar>(R.id.toolbar).menu
        assertEquals("完成", menu.getItem(0).title)
        menu.performIdentifierAction(menu.getItem(0).itemId, 0)
    }

    /** Taps [view] on Home and waits for [destination] to show [text]. */
    private fun openFromHome(view: Int, destination: Int, text: String) {
        // Lookup and tap go through homeView, which fails at once if Home is not showing.
        tap(homeView().findViewById(view))
        assertTrue(shows(destination, text))
    }

    /**
     * Home must be both the destination and alive; destination alone can match before the
     * fragment's view is back.
     */
    private fun backHome() = assertTrue(settle(5000) { destination() == R.id.mainFragment && home() != null })

    private fun connect() {
        // Up to 8 seconds are allowed, as a connect covers a line request and the tunnel start.
        tap(homeView().findViewById(R.id.btnConnect))
        assertTrue(settle(8000) { homeText(R.id.textConnectStatus) == "已连接" })
    }

    /**
     * Writes the chosen lines as the stored selection. Each is a ServersSonResponse built from its
     * id and name; the id's first character fills the fourth field, so "22" gives "2".
     */
    private fun select(vararg lines: Pair<String, String>) = SettingsCache.setSelectServersList(lines.map { (id, name) ->
        ServersSonResponse(id, name, "1", id.take(1), "2", true, "电信", "1")
    }.toJson())

    /**
     * A name-based (MD5) UUID of the line id: "22" always gives the same key. The tests expect
     * this as the user id in the running config.
     */
    private fun keyOf(lineId: String) = UUID.nameUUIDFromBytes(lineId.toByteArray()).toString()

    /**
     * The id of the first user in the running config, or null when no tunnel is running.
     */
    private fun runningKey() = TunnelReceiver.running()?.getAsJsonArray("users")?.get(0)?.asJsonObject?.get("id")?.asString

    @Test
    fun homeOpensTheLineScreensAndShowsTheLinePicked() {
        loggedIn("13800000011")
        launchMain()
        // With no line chosen, Home shows "全国随机".
        assertEquals("全国随机", homeText(R.id.textSelectedServer))
        // a whole region
        openFromHome(R.id.layoutSelectServer, R.id.selectServersFragment, "广东")
        tap(row("广东"))
        backHome()
        // Picking a whole region selects all its lines, shown joined by "、".
        assertEquals("广东1、广东2", homeText(R.id.textSelectedServer))
        // one line of a region
        openFromHome(R.id.layoutSelectServer, R.id.selectServersFragment, "上海")
        // The arrow that opens a region's lines lies in the row's parent, not in the row itself.
        tap((row("上海").parent as View).findViewById(R.id.imageNextLevel))
        assertTrue(shows(R.id.serversSonFragment, "上海2"))
        tap(row("上海2"))
        done()
        backHome()
        assertEquals("上海2", homeText(R.id.textSelectedServer))
        // a line found by search, in a list the search downloads itself
        openFromHome(R.id.layoutSelectServer, R.id.selectServersFragment, "上海")
        // With the cached server JSON cleared, the search has to download the list before it can
        // show "广东1".
        SettingsCache.clearServersJson()
        tap(screen().findViewById(R.id.layoutSearch))
        assertTrue(settle { destination() == R.id.serverSearchFragment })
        screen().findViewById<EditText>(R.id.textSearchKeyword).setText("广东1")
        val results = screen().findViewById<View>(R.id.serversSearchResultList)
        assertTrue(settle { viewWithText("广东1", results) != null })
        tap(row("广东1", results))
        done()
        backHome()
        assertEquals("广东1", homeText(R.id.textSelectedServer))
        // The search pick replaces the earlier selection: only line "11" is left.
        assertEquals(listOf("11"), SettingsCache.selectServersList.map { it.id })
    }

    @Test
    fun connectingAsksForALineAppliesItToTheConfigAndStartsTheTunnel() {
        loggedIn("13800000012")
        select("22" to "上海2")
        launchMain()
        assertEquals("上海2", homeText(R.id.textSelectedServer))
        assertEquals("未连接", homeText(R.id.textConnectStatus))
        connect()
        val running = TunnelReceiver.running()!!
        assertEquals("127.0.0.1", running["address"].asString)
        assertEquals(server.url.substringAfterLast(':').trimEnd('/').toInt(), running["port"].asInt)
        assertEquals(keyOf("22"), runningKey())
        // The test expects isRunning to read 31 while the tunnel runs and 12 once it is stopped.
        assertEquals(31, home()!!.appViewModel.isRunning.value)
        // The connected line is recorded as its id with "-1" appended: "22" gives "22-1".
        assertEquals("22-1", SettingsCache.vpnConnectedNid)
        // the same button stops it
        tap(homeView().findViewById(R.id.btnConnect))
        assertTrue(settle { homeText(R.id.textConnectStatus) == "未连接" })
        assertNull(TunnelReceiver.running())
        assertEquals(12, home()!!.appViewModel.isRunning.value)
    }

    @Test
    fun theConnectedLinesLatencyIsShownScaledAndColouredAndClearedOnDisconnect() {
        loggedIn("13800000013")
        launchMain()
        connect()
        assertTrue(settle(5000) { homeText(R.id.textSelectedServerBriefResult)?.endsWith("毫秒") == true })
        val latency = homeView().findViewById<TextView>(R.id.textSelectedServerBriefResult)
        // The shown figure is the number before the "毫秒" suffix; a local tunnel is expected to
        // come in under 200, and so in green.
        assertTrue(latency.text.removeSuffix("毫秒").toString().toInt() < 200)
        assertEquals(ContextCompat.getColor(app, R.color.colorGreen), latency.currentTextColor)
        // disconnected, no latency is shown
        tap(homeView().findViewById(R.id.btnConnect))
        assertTrue(settle { homeText(R.id.textConnectStatus) == "未连接" })
        // Disconnecting clears the latency text to empty.
        assertEquals("", latency.text.toString())
    }

    @Test
    fun anExpiredPlanIsRefusedWithAPromptThatLeadsToPurchase() {
        // The plan expired a minute before now, so the connect is refused before any tunnel
        // starts.
        loggedIn("13800000014").expiration = ApiServer.now() - 60
        launchMain()
        tap(homeView().findViewById(R.id.btnConnect))
        assertTrue(settle { dialogTexts().any { it.contains("套餐已过期") } })
        tap(viewWithText(app.getString(R.string.mine_go_purchase))!!)
        // The purchase button moves MainActivity's pager to page 1.
        assertTrue(settle { activity.findViewById<ViewPager2>(R.id.mainViewpager).currentItem == 1 })
        assertNull(TunnelReceiver.running())
    }

    @Test
    fun aGameIsChosenFromTheListOrBySearchAndReachesTheScreenWaitingForIt() {
        loggedIn("13800000015")
        launchMain()
        openFromHome(R.id.textSelectGame, R.id.selectGameFragment, "星际远征")
        // the list is kept for the search
        assertEquals(server.games.size, SettingsCache.cacheGameList.size)
        tap(screen().findViewById(R.id.layoutSearch))
        assertTrue(settle { destination() == R.id.gameSearchFragment })
        screen().findViewById<EditText>(R.id.textSearchKeyword).setText("极速")
        assertTrue(shows(R.id.gameSearchFragment, "极速狂飙"))
        // The search must both show the match and drop the other game.
        assertNull(viewWithText("星际远征", screen()))
        tap(row("极速狂飙"))
        backHome()
        // The pick travels back to Home through the shared view model as id "2" and its name.
        assertEquals(GameResponse("2", "极速狂飙"), home()!!.appViewModel.selectedGame.value)
        // the list arrives after the user has gone on to the search
        val screens = activity.supportFragmentManager.findFragmentById(R.id.main_fragment)!!.childFragmentManager
        // The app ignores taps within 500 ms of the last, so each click waits 510 ms. Pending
        // transactions are run at once, so the search opens while the game list may still be on
        // its way.
        Thread.sleep(510)
        homeView().findViewById<View>(R.id.textSelectGame).performClick()
        screens.executePendingTransactions()
        Thread.sleep(510)
        screen().findViewById<View>(R.id.layoutSearch).performClick()
        screens.executePendingTransactions()
        assertTrue(settle { destination() == R.id.gameSearchFragment })
    }

    @Test
    fun historyListsTheLinesUsedBeforeAndOnePickedThereIsConnectedAsItWas() {
        loggedIn("13800000016")
        select("21" to "上海1")
        launchMain()
        connect()
        tap(homeView().findViewById(R.id.btnConnect))
        assertTrue(settle { homeText(R.id.textConnectStatus) == "未连接" })
        openFromHome(R.id.textServersHistory, R.id.serversHistoryFragment, "上海1")
        // History shows the line's address with its second octet masked.
        assertNotNull(viewWithText("127.***.0.1", screen()))
        tap((row("上海1").parent as View).findViewById(R.id.btn_change))
        backHome()
        assertEquals("上海1", homeText(R.id.textSelectedServer))
        // the line is used as it was, without asking the server for lines (which now refuses)
        server.requireCertification = true
        connect()
        assertEquals(keyOf("21"), runningKey())
    }

    @Test
    fun theServerListIsCachedByVersionAndRefreshRetriesAFailedDownload() {
        loggedIn("13800000017")
        launchMain()
        openFromHome(R.id.layoutSelectServer, R.id.selectServersFragment, "广东")
        // Opening the list stores the version the server reported next to the cached JSON.
        assertEquals(server.serverJsonVersion, SettingsCache.serverJsonVersion)
        Navigation.findNavController(activity, R.id.main_fragment).navigateUp()
        backHome()
        // the same version comes from the cache, even with the server down
        server.available = false
        openFromHome(R.id.layoutSelectServer, R.id.selectServersFragment, "广东")
        // With the server down, an empty dialog list shows the list was served from the cache at
        // the same version.
        assertTrue(dialogTexts().isEmpty())
        // a refresh downloads again and offers a retry when that fails
        screen().findViewById<SmartRefreshLayout>(R.id.refreshLayout).autoRefresh(0)
        assertTrue(settle(8000) { dialogTexts().any { it.contains("数据下载失败") } })
        server.available = true
        tap(viewWithText("确定")!!)
        // After the retry succeeds the failure dialog must not come back within 3 seconds.
        assertFalse(settle(3000) { dialogTexts().any { it.contains("数据下载失败") } })
        assertNotNull(viewWithText("广东", screen()))
    }

    @Test
    fun oneLineClearsTheStoredLinesSeveralAreStoredAndTheChosenOneIsRecorded() {
        loggedIn("13800000018")
        // lines stored by an earlier connection, and one line selected
        IpLinesHolder.setCacheServersList("[{\"id\":\"21-1\"},{\"id\":\"22-2\"}]")
        select("12" to "广东2")
        launchMain()
        connect()
        // Connecting with a single line removes the stored line list.
        assertNull(storedLines())
        assertEquals("12-1", SettingsCache.vpnConnectedNid)
        tap(homeView().findViewById(R.id.btnConnect))
        assertTrue(settle { homeText(R.id.textConnectStatus) == "未连接" })
        // a region of two lines
        openFromHome(R.id.layoutSelectServer, R.id.selectServersFragment, "上海")
        tap(row("上海"))
        backHome()
        connect()
        // Pulls every "id" value out of the stored JSON in order; the region's two lines are
        // expected as "21-1" then "22-2".
        assertEquals(listOf("21-1", "22-2"), Regex("\"id\":\"([^\"]*)\"").findAll(storedLines()!!).map { it.groupValues[1] }.toList())
        val nid = SettingsCache.vpnConnectedNid
        assertTrue(nid in setOf("21-1", "22-2"))
        // The key belongs to whichever line was chosen: "21-1" is cut to "21" and gives
        // keyOf("21").
        assertEquals(keyOf(nid.substringBefore('-')), runningKey())
    }

    /**
     * Reads the raw JSON from the MMKV store "selsarex", key "cache_servers_list"; null once it is
     * cleared.
     */
    private fun storedLines(): String? = MMKV.mmkvWithID("selsarex").decodeString("cache_servers_list")

    @Test
    fun latencyIsScaledByRangeAndColouredByTheScaledValue() {
        loggedIn("13800000019")
        launchMain()
        val home = home()!!
        val shown = homeView().findViewById<TextView>(R.id.textSelectedServerBriefResult)
        val green = ContextCompat.getColor(app, R.color.colorGreen)
        val red = ContextCompat.getColor(app, R.color.colorRedPrompt)
        // Pairs of measured and expected shown latency, from the low to the high ranges: 45 is
        // shown as 22, 999 as 166 and 1500 unchanged. The colour follows the shown value: green
        // below 200 and red from 200 up, so 1500 is red.
        for ((measured, expected) in listOf(20 to 20, 45 to 22, 60 to 30, 100 to 33, 150 to 37, 999 to 166, 1500 to 1500)) {
            // Runs the update directly with the measured value held in an IntRef, so no real ping
            // is needed.
            PingResultUpdate(Ref.IntRef().apply { element = measured }, home)(home)
            assertEquals("${expected}毫秒", shown.text.toString())
            assertEquals(if (expected < 200) green else red, shown.currentTextColor)
        }
        // a result that comes after Home's view is gone is dropped
        openFromHome(R.id.layoutSelectServer, R.id.selectServersFragment, "广东")
        // Home's view is gone by now; the test passes if this call does not throw.
        PingResultUpdate(Ref.IntRef().apply { element = 45 }, home)(home)
    }

    @Test
    fun lineRefusalsNeedingVerificationOrWithOtherCodesShowTheirPrompts() {
        loggedIn("13800000020")
        // Line "99" does not exist on the server, so the connect yields the "线路不存在" prompt.
        select("99" to "无此线路")
        launchMain()
        tap(homeView().findViewById(R.id.btnConnect))
        assertTrue(settle { dialogTexts().contains("线路不存在") })
        tap(viewWithText("确定")!!)
        // With verification required, the same connect gives a prompt that leads to the
        // verification screen, and no tunnel is started.
        server.requireCertification = true
        openFromHome(R.id.layoutSelectServer, R.id.selectServersFragment, "广东")
        tap(row("广东"))
        backHome()
        tap(homeView().findViewById(R.id.btnConnect))
        assertTrue(settle { dialogTexts().any { it.contains("实名认证") } })
        tap(viewWithText(app.getString(R.string.text_verify))!!)
        assertTrue(settle { destination() == R.id.verifiedUserFragment })
        assertNull(TunnelReceiver.running())
    }

    @Test
    fun aUserInfoFailureLogsOutAndRelaunchesToLogin() {
        loggedIn("13800000021")
        // the same account logs in elsewhere, so the stored token no longer holds
        runBlocking { apiService.login("login", "other", "13800000021", "secret1") }
        launchMain()
        // MainActivity asks for the user as well and shows the same message
        assertTrue(settle { shownDialogs().count { texts(it.window!!.decorView).contains("登录已失效，请重新登录") } == 2 })
        assertFalse(SettingsCache.login)
        // Taps "确定" on every shown dialog inside relaunching.
        relaunching { shownDialogs().forEach { tap(textView(it.window!!.decorView, "确定")!!) } }
        assertTrue(SettingsCache.isRelaunch)
        // each dialog relaunches (the first would end the process on a phone)
        val relaunched = generateSequence { shadowOf(app).nextStartedActivity }.toList()
        assertEquals(setOf(SplashActivity::class.java.name), relaunched.map { it.component!!.className }.toSet())
        val splash = Robolectric.buildActivity(SplashActivity::class.java, relaunched.last()).setup().get()
        var next: Intent? = null
        // The rebuilt splash, now logged out, goes on to LoginActivity.
        assertTrue(settle { next = shadowOf(splash).nextStartedActivity; next != null })
        assertEquals(LoginActivity::class.java.name, next!!.component!!.className)
    }

    @Test
    fun aNewMainScreenHearsTheTunnelsStateAndCanStopIt() {
        loggedIn("13800000022")
        launchMain()
        // Before connecting, the fresh screen reads 12, the stopped value.
        assertEquals(12, home()!!.appViewModel.isRunning.value)
        connect()
        // A second MainActivity is built while the tunnel is still running; it must pick up the
        // running state and be able to stop the tunnel.
        launchMain()
        assertTrue(settle { homeText(R.id.textConnectStatus) == "已连接" })
        assertEquals(31, home()!!.appViewModel.isRunning.value)
        tap(homeView().findViewById(R.id.btnConnect))
        assertTrue(settle { homeText(R.id.textConnectStatus) == "未连接" })
        assertEquals(12, home()!!.appViewModel.isRunning.value)
        assertNull(TunnelReceiver.running())
    }
}
