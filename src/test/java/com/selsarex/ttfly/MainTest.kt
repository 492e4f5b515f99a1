/*
 * Robolectric tests that start MainActivity as the splash would and drive the main pager, the Mine
 * tab and each account screen reached from it. Each test registers fresh accounts against `server`
 * through apiService in newUser. startMain then fills SettingsCache the way the splash and login
 * leave it and builds the activity. The tests click views, wait with settle, and assert on views,
 * dialogs, toasts, started intents and SettingsCache. SettingsCache and `server` are shared by all
 * tests, so every test uses its own phone numbers. Tests that change the server's keys, version or
 * notices put them back in a finally block.
 */
package com.selsarex.ttfly

import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx
import com.kingja.loadsir.core.LoadService
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
import com.selsarex.ttfly.app.loadCallBack.EmptyCallback
import com.selsarex.ttfly.app.loadCallBack.ErrorCallback
import com.selsarex.ttfly.data.bean.UserInfo
import com.selsarex.ttfly.network.apiService
import com.selsarex.ttfly.ui.activity.MainActivity
import com.selsarex.ttfly.ui.activity.SplashActivity
import com.selsarex.ttfly.ui.fragment.main.HomeFragment
import com.selsarex.ttfly.util.SettingsCache
import com.selsarex.ttfly.util.ShareHelper
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import q.rorbin.badgeview.QBadgeView

/** The main screen and the Mine tab with the account screens under it, from MainActivity as the splash opens it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainTest {

    // ---- MainActivity ----

    @Test
    fun mainActivityAsksForBaseAndUserInfoAndBackStepsUpThenMovesTaskBack() {
        val phone = "13800000101"
        val user = newUser(phone)
        // Raising maxonline on the server before MainActivity starts means the value can only
        // reach the screen through the activity's own user-info request.
        server.accounts.getValue(phone).maxonline = 3
        // cachedBaseInfo = false leaves base info uncached, so the assert below proves
        // MainActivity fetched it itself.
        val activity = startMain(user, cachedBaseInfo = false).get()
        assertNotNull(SettingsCache.baseInfo)
        // The server's number arrives in the cached user as the string "3".
        assertEquals("3", SettingsCache.user!!.maxonline)
        assertTrue(texts(activity.window.decorView).contains("同时连接数：3"))

        // The account center is opened first so the first back press has a screen to pop.
        tapMine(activity, R.id.layoutAccountInfo, R.id.accountCenterFragment)
        // The first back press pops to the main fragment.
        activity.onBackPressedDispatcher.onBackPressed()
        settle(300)
        assertEquals(R.id.mainFragment, destination(activity))
        // At the root of the graph, back moves the task behind others instead of finishing the
        // activity.
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(shadowOf(activity).isTaskMovedToBack)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun userInfoFailureLogsOutAndTheDialogRelaunchesTheApp() {
        // Only the token is replaced, so the user-info request is made with a token the server did
        // not issue. The app must then log out and clear the cached user.
        startMain(newUser("13800000102").copy(token = "expired"))
        assertFalse(SettingsCache.login)
        assertNull(SettingsCache.user)
        assertTrue(dialogTexts().contains("登录已失效，请重新登录"))
        // Confirming the dialog marks the cache for relaunch and starts SplashActivity.
        relaunching { tapDialogButton("确定") }
        assertTrue(SettingsCache.isRelaunch)
        assertEquals(SplashActivity::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component!!.className)
    }

    @Test
    fun baseInfoFailureOffersRetryOrExit() {
        val user = newUser("13800000103")
        // The keys are copied before clearing so they can be restored. Clearing them makes the
        // base-info request fail.
        val keys = HashMap(server.keys)
        server.keys.clear()
        try {
            val activity = startMain(user, cachedBaseInfo = false).get()
            val failed = activity.getString(R.string.dialog_network_failed)
            assertTrue(dialogTexts().contains(failed))
            // The keys go back before retry is tapped, so the retried request succeeds.
            server.keys.putAll(keys)
            tapDialogButton(activity.getString(R.string.retry))
            assertTrue(settle { SettingsCache.baseInfo != null })

            // Base info is cleared again and register = false keeps the same cached login. The
            // second activity therefore hits the same failure, and this time the user chooses to
            // exit.
            SettingsCache.clearBaseInfo()
            server.keys.clear()
            val again = startMain(user, cachedBaseInfo = false, register = false).get()
            assertTrue(dialogTexts().contains(failed))
            tapDialogButton(activity.getString(R.string.drop_out))
            assertTrue(again.isFinishing)
        } finally {
            // This also runs when an assert fails, so later tests find the server's keys intact.
            server.keys.putAll(keys)
        }
    }

    // ---- MainFragment ----

    @Test
    fun tabsFollowTheBottomNavigationAndSuccessEventSwitchesPage() {
        // certified = true makes the Mine tab's purchase entry post the page switch instead of
        // opening verification.
        val activity = startMain(newUser("13800000201", certified = true)).get()
        val pager = activity.findViewById<ViewPager2>(R.id.mainViewpager)
        val bottom = activity.findViewById<BottomNavigationViewEx>(R.id.mainBottom)
        // Swiping is disabled, so the page changes only through the bottom navigation.
        assertFalse(pager.isUserInputEnabled)
        assertEquals(3, pager.adapter!!.itemCount)
        // Page 0 is the home page. mainPages orders the pages by tag.
        assertTrue(mainPages(activity)[0] is HomeFragment)
        bottom.getBottomNavigationItemView(2).performClick()
        assertEquals(2, pager.currentItem)
        bottom.getBottomNavigationItemView(0).performClick()
        assertEquals(0, pager.currentItem)

        // Opens Mine, where the purchase entry lives.
        bottom.getBottomNavigationItemView(2).performClick()
        // a certified user's "renew" posts SuccessEvent for page 1
        tap(mineView(activity).findViewById(R.id.rl_goPurchase))
        assertTrue(settle { pager.currentItem == 1 })
        // The bottom navigation follows the switch too, and the nav graph stays on the main
        // fragment.
        assertEquals(1, bottom.currentItem)
        assertEquals(R.id.mainFragment, destination(activity))
    }

    @Test
    fun mineBadgeShowsForAnotherVersionOrAnUncertifiedUserAndHidesOnMine() {
        // An uncertified user with the current version gets one badge, whose number is -1.
        assertEquals(listOf(-1), badgesOnMine(startMain(newUser("13800000202")).get()))
        // A certified user on the same version gets no badge.
        assertEquals(emptyList<Int>(), badgesOnMine(startMain(newUser("13800000203", certified = true)).get()))
        server.version = "1.2.3.0"
        try {
            val activity = startMain(newUser("13800000204", certified = true)).get()
            assertEquals(listOf(-1), badgesOnMine(activity))
            activity.findViewById<BottomNavigationViewEx>(R.id.mainBottom).getBottomNavigationItemView(2).performClick()
            // Opening the Mine tab hides the badge.
            assertEquals(emptyList<Int>(), badgesOnMine(activity))
        } finally {
            server.version = "1.2.2.3"
        }
    }

    // ---- Mine ----

    @Test
    fun mineShowsTheAccountAndEachEntryOpensItsScreen() {
        val phone = "13800000301"
        val activity = startMain(newUser(phone)).get()
        activity.findViewById<BottomNavigationViewEx>(R.id.mainBottom).getBottomNavigationItemView(2).performClick()
        val mine = texts(mineView(activity))
        // The expiration is in seconds, so it is multiplied by 1000 for Date. It is formatted the
        // same way the Mine tab shows it.
        val expiry = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(java.util.Date(server.accounts.getValue(phone).expiration * 1000))
        assertTrue(mine.containsAll(listOf(phone, "到期时间：$expiry", "同时连接数：1", "您尚未进行实名认证", "立即认证", "未认证")))

        // Pairs of each Mine entry and the destination it must reach. For this uncertified user,
        // the purchase entry leads to verification.
        for ((entry, screen) in listOf(R.id.layoutAccountInfo to R.id.accountCenterFragment, R.id.rl_goPurchase to R.id.verifiedUserFragment,
                R.id.imageBanner to R.id.shareToFriendsFragment, R.id.ll_verified to R.id.verifiedUserFragment,
                R.id.ll_current_online to R.id.currentOnlineFragment, R.id.ll_order_record to R.id.orderListFragment,
                R.id.ll_message_center to R.id.messageCenterFragment, R.id.ll_about_us to R.id.aboutUsFragment)) {
            tapMine(activity, entry, screen)
            // Returning to the main fragment after each entry lets tapMine find the Mine tab
            // again.
            activity.onBackPressedDispatcher.onBackPressed()
            settle(200)
        }
        // The contact entry opens no screen and only shows a toast.
        tap(mineView(activity).findViewById(R.id.ll_contact_customer))
        assertEquals("客服QQ: 10000", latestToast())
    }

    // ---- account center ----

    @Test
    fun accountCenterShowsTheAccountAndOpensVerification() {
        val phone = "13800000401"
        val activity = openFromMine(newUser(phone), R.id.layoutAccountInfo, R.id.accountCenterFragment)
        val screen = screenView(activity)
        // The mobile number is shown with a leading space.
        assertEquals(" $phone", text(screen, R.id.tv_mobile))
        assertEquals("未认证", text(screen, R.id.tv_verify_status))
        assertEquals("普通会员", text(screen, R.id.tv_vip_status))
        assertEquals("1", text(screen, R.id.tv_online_num))
        tap(screen.findViewById(R.id.ll_verified))
        assertEquals(R.id.verifiedUserFragment, destination(activity))
    }

    // ---- identity check ----

    @Test
    fun identityCheckGoesThroughTheServerAndReachesMineAndTheBadge() {
        val phone = "13800000501"
        val activity = openFromMine(newUser(phone), R.id.ll_verified, R.id.verifiedUserFragment)
        val screen = screenView(activity)
        // This ID number fails the app's format check, so only a toast appears and no verification
        // dialog opens.
        screen.findViewById<EditText>(R.id.ed_userName).setText("张三")
        screen.findViewById<EditText>(R.id.ed_cardNo).setText("110105194912310021")
        tap(screen.findViewById(R.id.btn_verify))
        assertEquals("身份证号码格式错误", latestToast())
        assertTrue(shownDialogs().isEmpty())

        // The same number is now accepted with a lowercase final x.
        screen.findViewById<EditText>(R.id.ed_cardNo).setText("11010519491231002x")
        // no Alipay app here: the verify page is offered as a QR code; the server hears of it only when asked
        tap(screen.findViewById(R.id.btn_verify))
        // The QR code carries the server's certify page with the certify id as its query.
        assertTrue(shownQrCode().startsWith(server.url + "page/certify?id="))
        // Confirming before the server marks the id as certified makes the app's query report a
        // failed check.
        tapDialogButton(activity.getString(R.string.text_verify_done))
        assertTrue(settle { dialogTexts().contains("实名认证未通过") })
        tapDialogButton("确定")

        // A second request shows a new QR code. Its id is certified on the server before
        // confirming, so the query now succeeds.
        tap(screen.findViewById(R.id.btn_verify))
        server.certify(shownQrCode().substringAfter("id="))
        tapDialogButton(activity.getString(R.string.text_verify_done))
        assertTrue(settle { dialogTexts().contains("恭喜您，人脸认证成功！") })
        tapDialogButton("确定")

        // Back on Mine the status reads certified, and the cached user was updated to
        // certification "1".
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(settle { texts(mineView(activity)).contains("已认证") })
        assertEquals("1", SettingsCache.user!!.certification)
        // A new MainActivity with register = false reuses that cached user. With the current
        // version it shows no badge.
        assertEquals(emptyList<Int>(), badgesOnMine(startMain(SettingsCache.user!!, register = false).get()))
    }

    @Test
    fun identityCheckHandedToTheAlipayAppIsQueriedOnReturn() {
        val app = RuntimeEnvironment.getApplication()
        // A launcher activity for the Alipay package that answers VIEW intents with the alipays
        // scheme. This lets the app find a handler and hand the check over to it.
        val alipay = ComponentName("com.eg.android.AlipayGphone", "com.eg.android.AlipayGphone.Launcher")
        shadowOf(app.packageManager).addActivityIfNotPresent(alipay)
        shadowOf(app.packageManager).addIntentFilterForActivity(alipay,
            IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("alipays") })
        val controller = startMain(newUser("13800000502"))
        tapMine(controller.get(), R.id.ll_verified, R.id.verifiedUserFragment)
        val screen = screenView(controller.get())
        screen.findViewById<EditText>(R.id.ed_userName).setText("王五")
        screen.findViewById<EditText>(R.id.ed_cardNo).setText("440304199001011233")
        tap(screen.findViewById(R.id.btn_verify))
        // the Alipay app has the check now ("9001"): nothing is asked until the user comes back
        assertTrue(shownDialogs().isEmpty())
        // Pausing and resuming stands for the user coming back. The resume triggers the query, and
        // the id was never certified, so the check fails.
        controller.pause().resume()
        assertTrue(settle { dialogTexts().contains("实名认证未通过") })
    }

    // ---- share ----

    @Test
    fun shareShowsTheInviteCodeAndCountAndCopiesAndShares() {
        val phone = "13800000601"
        // This user registers with another account's invite code, and a third account then
        // registers with this user's code.
        val user = newUser(phone, inviteCode = newUser("13800000600").code)
        newUser("13800000602", inviteCode = user.code)
        val activity = openFromMine(user, R.id.imageBanner, R.id.shareToFriendsFragment)
        val screen = screenView(activity)
        assertEquals(user.code, text(screen, R.id.tv_shareCode))
        // Exactly one account used this user's code, so the invite count becomes 1.
        assertTrue(settle { text(screen, R.id.tv_invite_num) == "1" })
        assertEquals("1440", text(screen, R.id.tv_day_num))
        assertTrue(text(screen, R.id.tv_share_des).contains("好友用你的邀请码注册后"))
        // The phone shown is that of the account whose code this user registered with.
        assertEquals("13800000600", text(screen, R.id.tv_share_phone))

        // Tapping the code copies it to the clipboard and confirms with a toast.
        tap(screen.findViewById(R.id.tv_shareCode))
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(user.code, clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals("复制成功", latestToast())

        tap(screen.findViewById(R.id.btn_share))
        // The share button starts a chooser that wraps the share intent with its text.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("邀请好友注册，双方都得时长，邀请码：${user.code}", share.getStringExtra(Intent.EXTRA_TEXT))
        // from a context that is not a screen, the chooser opens in a new task
        ShareHelper.shareText(activity.applicationContext, "text", "title")
        // FLAG_ACTIVITY_NEW_TASK is needed for starting an activity from a non-activity context.
        assertTrue(shadowOf(activity.application).nextStartedActivity.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    // ---- online devices and messages ----

    @Test
    fun onlineDevicesAndMessagesListWhatTheServerHasOrTheEmptyState() {
        val phone = "13800000701"
        val activity = openFromMine(newUser(phone), R.id.ll_current_online, R.id.currentOnlineFragment)
        var screen = screenView(activity)
        // The login in newUser left one device, which the list shows with its server name and
        // address.
        assertTrue(settle { text(screen, R.id.tv_onlineNum) == "1" })
        assertTrue(texts(screen).containsAll(listOf("服务器名称：Android", "客户端地址：127.0.0.1")))
        assertEquals(View.GONE, screen.findViewById<View>(R.id.tv_no_data).visibility)
        activity.onBackPressedDispatcher.onBackPressed()

        // With the account's devices removed, the count drops to 0 and the empty text replaces the
        // list.
        server.accounts.getValue(phone).devices.clear()
        tapMine(activity, R.id.ll_current_online, R.id.currentOnlineFragment)
        screen = screenView(activity)
        assertTrue(settle { text(screen, R.id.tv_onlineNum) == "0" })
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.tv_no_data).visibility)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.ll_recyclerView).visibility)
        activity.onBackPressedDispatcher.onBackPressed()

        // With no notices, the message center shows only its empty text.
        server.notices.clear()
        tapMine(activity, R.id.ll_message_center, R.id.messageCenterFragment)
        screen = screenView(activity)
        assertTrue(settle { screen.findViewById<View>(R.id.tv_no_data).visibility == View.VISIBLE })
        assertEquals(View.GONE, screen.findViewById<View>(R.id.recyclerView).visibility)
        activity.onBackPressedDispatcher.onBackPressed()

        // One notice is added; the finally block clears it again for the tests that follow.
        server.notices.add(mapOf("id" to "1", "title" to "维护通知", "content" to "今晚维护", "createtime" to "1700000000"))
        try {
            tapMine(activity, R.id.ll_message_center, R.id.messageCenterFragment)
            screen = screenView(activity)
            assertTrue(settle { texts(screen).containsAll(listOf("维护通知", "今晚维护")) })
            assertEquals(View.GONE, screen.findViewById<View>(R.id.tv_no_data).visibility)
        } finally {
            server.notices.clear()
        }
    }

    // ---- orders ----

    @Test
    fun ordersArePagedWithRefreshAndLoadMoreAndTheDetailCopiesTheOrderNumber() {
        val phone = "13800000801"
        val user = newUser(phone)
        // 25 orders are created, alternating by index: even ones wxpay, odd ones alipay. Order 25
        // is odd, so the last order is alipay.
        val orders = runBlocking { (1..25).map { apiService.createOrder("createorder", user.token, "1", if (it % 2 == 0) "wxpay" else "alipay", 1, 0).data.orderno } }
        // Only the newest order is paid, so the first row must show the paid state.
        server.payOrder(orders.last())
        val activity = openFromMine(user, R.id.ll_order_record, R.id.orderListFragment)
        val screen = screenView(activity)
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        val refresh = screen.findViewById<SmartRefreshLayout>(R.id.refreshLayout)
        // Pages hold 10 orders, so the first load shows 10.
        assertTrue(settle { list.adapter!!.itemCount == 10 })
        val first = texts(list.getChildAt(0))
        // newest first: the paid alipay order, its pay way found by the raw id
        assertTrue(first.containsAll(listOf(String.format(activity.getString(R.string.pay_order_no), orders.last()),
            activity.getString(R.string.pay_success), "支付方式：支付宝支付")))
        assertEquals("支付方式：支付宝支付", list.getChildAt(0).findViewById<TextView>(R.id.tv_pay_way).text)

        // Loading more adds page 2 (20) and then page 3 (25). Each load must end, with the state
        // back at None, before the next one can start.
        assertTrue(refresh.autoLoadMore())
        assertTrue(settle { list.adapter!!.itemCount == 20 })
        assertTrue(settle { refresh.state == RefreshState.None })
        assertTrue(refresh.autoLoadMore())
        assertTrue(settle { list.adapter!!.itemCount == 25 })
        assertTrue(settle { refresh.state == RefreshState.None })
        // all 25 shown: no more to load until a refresh starts from page 1 again
        assertFalse(refresh.autoLoadMore())
        // A refresh starts again from page 1, so the count falls back to 10 and load-more works
        // again.
        assertTrue(refresh.autoRefresh())
        assertTrue(settle { list.adapter!!.itemCount == 10 })
        assertTrue(refresh.autoLoadMore())
        assertTrue(settle { list.adapter!!.itemCount == 20 })

        // The first row is the paid alipay order; tapping it opens its detail.
        tap(list.getChildAt(0))
        assertEquals(R.id.orderDetailFragment, destination(activity))
        val detail = screenView(activity)
        assertEquals(String.format(activity.getString(R.string.pay_order_no), orders.last()), text(detail, R.id.tv_orderNo))
        assertEquals(activity.getString(R.string.pay_order_way_alipay), text(detail, R.id.tv_orderType))
        // The merchant number shown is the order number prefixed with "P".
        assertEquals(String.format(activity.getString(R.string.pay_order_merchant), "P" + orders.last()), text(detail, R.id.tv_orderNo_way))
        // Tapping copy puts the bare order number on the clipboard.
        tap(detail.findViewById(R.id.tv_orderNo_copy))
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(orders.last(), clipboard.primaryClip!!.getItemAt(0).text.toString())

        // back on the list: page 1 again, and load-more goes on with page 2 (page 3 holds 5)
        activity.onBackPressedDispatcher.onBackPressed()
        // Safe calls are used because the list's view may not be rebuilt yet right after the back
        // press.
        assertTrue(settle { screenView(activity).findViewById<RecyclerView>(R.id.recyclerView)?.adapter?.itemCount == 10 })
        // The list is looked up again, since the view from before the detail screen may have been
        // replaced.
        val shown = screenView(activity).findViewById<RecyclerView>(R.id.recyclerView)
        assertTrue(texts(shown.getChildAt(0)).contains(String.format(activity.getString(R.string.pay_order_no), orders.last())))
        assertTrue(screenView(activity).findViewById<SmartRefreshLayout>(R.id.refreshLayout).autoLoadMore())
        assertTrue(settle { shown.adapter!!.itemCount == 20 })
    }

    @Test
    fun ordersShowTheEmptyAndErrorPagesAndRetryFromTheErrorPageStartsOver() {
        val user = newUser("13800000802")
        val activity = openFromMine(user, R.id.ll_order_record, R.id.orderListFragment)
        // A new user has no orders, so the empty page shows.
        assertTrue(settle { loadService(activity).currentCallback == EmptyCallback::class.java })
        activity.onBackPressedDispatcher.onBackPressed()

        // 12 orders make a full first page of 10 and a second page of 2.
        runBlocking { repeat(12) { apiService.createOrder("createorder", user.token, "2", "alipay", 1, 0) } }
        tapMine(activity, R.id.ll_order_record, R.id.orderListFragment)
        val list = screenView(activity).findViewById<RecyclerView>(R.id.recyclerView)
        assertTrue(settle { list.adapter!!.itemCount == 10 })
        val keys = HashMap(server.keys)
        // With the keys cleared, the load-more request fails and the error page shows the server's
        // message.
        server.keys.clear()
        try {
            assertTrue(screenView(activity).findViewById<SmartRefreshLayout>(R.id.refreshLayout).autoLoadMore())
            assertTrue(settle { loadService(activity).currentCallback == ErrorCallback::class.java })
            assertTrue(texts(loadService(activity).loadLayout).contains("apikey错误"))
            server.keys.putAll(keys)
            // a tap on the error page loads page 1 again in place of the list
            loadService(activity).loadLayout.getChildAt(1).performClick()
            assertTrue(settle { list.isShown })
            settle(300)
            // Exactly 10 rows show after the tap, so the list started over instead of keeping page
            // 2.
            assertEquals(10, list.adapter!!.itemCount)
        } finally {
            server.keys.putAll(keys)
        }
    }

    // ---- about ----

    @Test
    fun aboutChecksForUpdatesAndDownloadsTheNewVersionWithProgress() {
        val app = RuntimeEnvironment.getApplication()
        // Storage permissions are granted up front, so the download starts without a permission
        // prompt.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // opened before base info is cached
        val activity = startMain(newUser("13800000901")).get()
        // Base info is cleared after startup, so the about screen's update check cannot rely on a
        // cached copy.
        SettingsCache.clearBaseInfo()
        tapMine(activity, R.id.ll_about_us, R.id.aboutUsFragment)
        val screen = screenView(activity)
        assertEquals("当前版本号：1.2.2.3", text(screen, R.id.tv_android_version))
        // The server's version matches the app's, so the check reports the latest version.
        tap(screen.findViewById(R.id.ll_checkUpdate))
        assertTrue(settle { dialogTexts().contains(activity.getString(R.string.text_is_new_version)) })
        tapDialogButton("确定")

        // With a newer version on the server, the check offers the update and names the version.
        server.version = "1.3.0"
        try {
            tap(screen.findViewById(R.id.ll_checkUpdate))
            assertTrue(settle { dialogTexts().contains(String.format(activity.getString(R.string.text_new_update), "1.3.0")) })
            tapDialogButton(activity.getString(R.string.text_update_now))
            // the download dialog closes itself when the file is in
            val download = ShadowDialog.getShownDialogs().single { it.findViewById<View>(R.id.viewpro) != null }
            assertTrue(settle { !download.isShowing })
            assertEquals(100, download.findViewById<android.widget.ProgressBar>(R.id.viewpro).progress)
            // The apk is saved under the app's external Downloads folder with the version in its
            // name, and its full length is checked.
            assertTrue(java.io.File(activity.getExternalFilesDir("Downloads"), "Jiasujingling_1.3.0.apk").length() == 64 * 1024L)
        } finally {
            server.version = "1.2.2.3"
        }
    }

    // ---- helpers ----

    /** Registers [phone] on the server stand-in (invited by [inviteCode]) and logs it in; certified through the server's identity check if asked. */
    private fun newUser(phone: String, certified: Boolean = false, inviteCode: String = ""): UserInfo = runBlocking {
        server
        // The captcha is fetched first so that server.lastCaptcha is set. The SMS request needs
        // it, and registering needs the SMS code the server keeps for this phone.
        OkHttpClient().newCall(Request.Builder().url(server.url + "captcha").build()).execute().close()
        apiService.requestSms("sendsms", phone, server.lastCaptcha)
        apiService.register("reg", phone, "secret1", "secret1", server.smsCodes.getValue(phone), inviteCode)
        // Each account logs in with its own device id, derived from the phone.
        val user = apiService.login("login", "device-$phone", phone, "secret1").data
        if (!certified) return@runBlocking user
        // A certified user gets a certify id, which the server then marks certified. User info is
        // fetched again so the returned certification reflects that.
        server.certify(apiService.getCertifyId("getcertifyurl", user.token, "李四", "440304199001011233", "biz", "android").data.certify_id)
        apiService.getUserInfo("getinfo", user.token).data
    }

    /** Caches what the splash and the login leave for [user] and opens MainActivity as the splash does. */
    private fun startMain(user: UserInfo, cachedBaseInfo: Boolean = true, register: Boolean = true): ActivityController<MainActivity> {
        // register = false leaves SettingsCache as it is, so an activity can be reopened on the
        // same session.
        if (register) {
            runBlocking {
                // Base info from an earlier test is cleared first. Otherwise cachedBaseInfo =
                // false would not leave it empty.
                SettingsCache.clearBaseInfo()
                if (cachedBaseInfo) SettingsCache.baseInfo = apiService.getBaseInfo("base").data
                SettingsCache.versionInfo = apiService.getVersionInfo("getver", "android").data
            }
            // These flags and the user are what the splash and login leave, so MainActivity starts
            // on the main screen.
            SettingsCache.setFirst(false)
            SettingsCache.firstIn = false
            SettingsCache.registered = true
            SettingsCache.login = true
            SettingsCache.user = user
        }
        val app = RuntimeEnvironment.getApplication()
        // setup() takes the activity through create, start and resume.
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup()
        // Waits until the three pages exist and the base-info request has ended one way or
        // another.
        settle { mainPages(controller.get()).size == 3 && requestsDone(controller.get()) }
        settle(300)
        return controller
    }

    /**
     * The request has ended when base info is cached, when a failure dialog shows, or when the
     * activity is finishing.
     */
    private fun requestsDone(activity: MainActivity) = SettingsCache.baseInfo != null || shownDialogs().isNotEmpty() || activity.isFinishing

    /** What the QR code in the shown dialog reads. */
    private fun shownQrCode(): String {
        // Exactly one visible QR image must exist among the shown dialogs; zero or several throw.
        val image = shownDialogs().mapNotNull { it.findViewById<ImageView>(R.id.qrcode) }.single { it.isShown }
        val bitmap = (image.drawable as BitmapDrawable).bitmap
        // The bitmap's ARGB pixels are read row by row and turned into a luminance source for the
        // QR reader.
        val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))).text
    }

    private fun navHost(activity: MainActivity): Fragment = activity.supportFragmentManager.findFragmentById(R.id.main_fragment)!!

    /**
     * Null when the controller has no current destination.
     */
    private fun destination(activity: MainActivity) = Navigation.findNavController(activity, R.id.main_fragment).currentDestination?.id

    /** The view of the screen the main graph shows. */
    private fun screenView(activity: MainActivity): View = navHost(activity).childFragmentManager.fragments.last().requireView()

    /**
     * The nav host's first child is the main fragment, and the pager's pages are its children.
     * Only pages with a view count. ViewPager2's FragmentStateAdapter tags each page "f" plus its
     * id, so sorting by tag text gives position order for these three pages.
     */
    private fun mainPages(activity: MainActivity): List<Fragment> =
        navHost(activity).childFragmentManager.fragments.firstOrNull()?.childFragmentManager?.fragments?.filter { it.view != null }
            ?.sortedBy { it.tag } ?: emptyList()

    /**
     * Mine is the third page, so this needs all three pages created.
     */
    private fun mineView(activity: MainActivity): View = mainPages(activity)[2].requireView()

    /** Opens MainActivity for [user] and goes from the Mine tab's [entry] to [screen]. */
    private fun openFromMine(user: UserInfo, entry: Int, screen: Int): MainActivity =
        startMain(user).get().also { tapMine(it, entry, screen) }

    /** Taps [entry] on the Mine tab and waits for [screen] to show. */
    private fun tapMine(activity: MainActivity, entry: Int, screen: Int) {
        // The Mine view is used only once the graph is back on the main fragment with all pages
        // built.
        settle { destination(activity) == R.id.mainFragment && mainPages(activity).size == 3 }
        tap(mineView(activity).findViewById(entry))
        // Waits for both the destination and the new screen's view, since screenView reads that
        // view right after.
        assertTrue(settle { destination(activity) == screen && navHost(activity).childFragmentManager.fragments.last().view != null })
        settle(200)
    }

    /** A tap as a person makes it: past the half second in which the app drops repeated taps. */
    private fun tap(view: View) {
        // 520 ms is just over the half second.
        Thread.sleep(520)
        view.performClick()
        settle(300)
    }

    private fun tapDialogButton(label: String) {
        // Searches every view of the shown dialogs for a visible TextView whose text equals the
        // label exactly. The first match is tapped, and the call throws if there is none.
        val button = shownDialogs().flatMap { all(it.window!!.decorView) }.first { it is TextView && it.text.toString() == label && it.isShown }
        tap(button)
    }

    /**
     * Lists the root and then its descendants, depth first.
     */
    private fun all(root: View): List<View> = listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { all(root.getChildAt(it)) } else emptyList()

    /** The text of the latest toast (ToastUtils shows it in a view of its own). */
    private fun latestToast(): String? = ShadowToast.getLatestToast()?.view?.let { texts(it).firstOrNull() }

    private fun text(root: View, id: Int) = root.findViewById<TextView>(id).text.toString()

    /** The numbers of the badges shown on the bottom navigation. */
    private fun badgesOnMine(activity: MainActivity): List<Int> =
        all(activity.findViewById(R.id.mainBottom)).filterIsInstance<QBadgeView>().filter { it.isShown }.map { it.badgeNumber }

    /**
     * The top screen's private field named loadService is read by reflection, so renaming that
     * field breaks these asserts.
     */
    @Suppress("UNCHECKED_CAST")
    private fun loadService(activity: MainActivity): LoadService<Any> {
        val fragment = navHost(activity).childFragmentManager.fragments.last()
        return fragment.javaClass.getDeclaredField("loadService").apply { isAccessible = true }.get(fragment) as LoadService<Any>
    }
}
