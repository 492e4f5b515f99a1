/*
 * Drives the Purchase tab of MainActivity against the test `server`, checking that plan prices,
 * connection counts, the renew box and the expected expiry all come from the server's calculate
 * call. `logIn` seeds an account and fills SettingsCache the way the splash and login screens
 * would, and `openPurchase` then opens the tab and waits for its plan rows. Payment is simulated
 * by setting `PayTask.payment`, which receives the order string and returns success or failure.
 * That hook is shared static state, so `tearDown` clears it after each test. Assertions compare
 * what the screen shows with the server's stored accounts and orders.
 */
package com.selsarex.ttfly

import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import apiserver.ApiServer
import com.alipay.sdk.app.PayTask
import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx
import com.selsarex.ttfly.data.event.PaymentEvent
import com.selsarex.ttfly.network.apiService
import com.selsarex.ttfly.ui.activity.MainActivity
import com.selsarex.ttfly.ui.fragment.main.PurchaseFragment
import com.selsarex.ttfly.util.DateUtils
import com.selsarex.ttfly.util.SettingsCache
import kotlinx.coroutines.runBlocking
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PurchaseTest {

    /**
     * `PayTask.payment` is static, so a handler set in one test would otherwise stay active in the
     * next.
     */
    @After
    fun tearDown() {
        PayTask.payment = null
    }

    /** An account on the server stand-in, logged in there; the cache left as the splash and the login screen leave it. */
    private fun logIn(phone: String, setUp: ApiServer.Account.() -> Unit = {}) = runBlocking {
        // `setUp` runs on the account before any request is made, so values it sets (such as
        // `maxonline` or `expiration`) are already in the user data the login returns. The account
        // id is the phone's last six digits, and the token is "T" followed by the phone.
        server.accounts[phone] = ApiServer.Account(phone.takeLast(6), phone, "secret1", "T$phone", null).apply(setUp)
        // baseInfo and versionInfo are fetched before the login flags are set, which matches the
        // order the splash leaves the cache in.
        SettingsCache.baseInfo = apiService.getBaseInfo("base").data
        SettingsCache.versionInfo = apiService.getVersionInfo("getver", "android").data
        SettingsCache.setFirst(false)
        SettingsCache.firstIn = false
        SettingsCache.login = true
        // The cached user is exactly what the login request returns, so the tab's mobile, count
        // and expiry come from the server's account.
        SettingsCache.user = apiService.login("login", "device$phone", phone, "secret1").data
    }

    /** Logs [phone] in, opens MainActivity as the splash does and taps the Purchase tab; returns the tab's view. */
    private fun openPurchase(phone: String, setUp: ApiServer.Account.() -> Unit = {}): View {
        logIn(phone, setUp)
        // `setup()` runs the activity through create, start, resume and visible, so the bottom
        // navigation can take clicks straight away.
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)).setup().get()
        // The test only continues once both the bottom bar and the Purchase tab's buy button are
        // in the view tree, because the tab's fragment is found through `btnBuy`.
        assertTrue(settle { activity.findViewById<View>(R.id.mainBottom) != null && activity.findViewById<View>(R.id.btnBuy) != null })
        // Item 1 of the bottom bar is the Purchase tab; the next line confirms that the pager
        // moved to page 1.
        activity.findViewById<BottomNavigationViewEx>(R.id.mainBottom).getBottomNavigationItemView(1).performClick()
        assertEquals(1, activity.findViewById<ViewPager2>(R.id.mainViewpager).currentItem)
        val tab = FragmentManager.findFragment<PurchaseFragment>(activity.findViewById(R.id.btnBuy)).requireView()
        assertTrue(settle { plans(tab).isNotEmpty() })
        // Some extra settling after the plan rows appear lets the default plan's price and expiry
        // requests land before tests read them.
        settle(300)
        return tab
    }

    /**
     * Only rows the RecyclerView has attached as children are counted, so `plans` lists the rows
     * that are laid out, not the adapter's full data.
     */
    private fun plans(tab: View) = (0 until tab.findViewById<RecyclerView>(R.id.recyclerView).childCount).map {
        tab.findViewById<RecyclerView>(R.id.recyclerView).getChildAt(it)
    }

    private fun text(tab: View, id: Int) = tab.findViewById<TextView>(id).text.toString()

    private fun account(phone: String) = server.accounts.getValue(phone)

    private fun orders(phone: String) = server.orders.values.filter { it.account.mobile == phone }

    /**
     * The server stores times in seconds; multiplying by 1000 gives the milliseconds that
     * `DateUtils.formatMillis` formats to the minute.
     */
    private fun minutes(seconds: Long) = DateUtils.formatMillis(seconds * 1000, "yyyy-MM-dd HH:mm")

    /** The latest toast's text; ToastUtils shows it in a view of its own. */
    private fun lastToast() = ShadowToast.getLatestToast()?.let { toast ->
        ShadowToast.getTextOfLatestToast()?.toString() ?: toast.view?.let { texts(it).firstOrNull() }
    }

    /** The expiry the server works out for [num] connections of plan [pid], in seconds. */
    private fun serverExpiry(phone: String, pid: String, num: Int, renew: Int) = runBlocking {
        // The account's current token is sent, so a session replaced on another device would make
        // this call use a stale token. `renew` is 0 or 1, matching the checkbox.
        apiService.calculateMoney("calculate", account(phone).token, pid, num, renew)
    }.data.new_expiration

    /** Whether [shown] (a time to the minute) is [seconds], give or take the seconds between two requests. */
    private fun about(seconds: Long, shown: String) =
        Math.abs(java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").parse(shown)!!.time / 1000 - seconds) < 120

    @Test
    fun plansCountAndRenewArePricedByTheServer() {
        val phone = "13800000101"
        val tab = openPurchase(phone)
        val user = account(phone)
        assertEquals(phone, text(tab, R.id.tv_mobile))
        assertEquals("到期时间：" + minutes(user.expiration), text(tab, R.id.tv_expire))
        assertEquals(listOf("月卡", "季卡", "年卡"), plans(tab).map { it.findViewById<TextView>(R.id.tv_days).text.toString() })
        // The first plan is selected by default. Its price for one connection is ¥30.00, which
        // later tests use as the unit price.
        assertEquals(View.VISIBLE, plans(tab)[0].findViewById<View>(R.id.iv_selected).visibility)
        assertEquals("¥  30.00", text(tab, R.id.tv_sum_money))
        assertTrue(about(serverExpiry(phone, "1", 1, 0), text(tab, R.id.tv_expire_probly)))

        tap(plans(tab)[1])
        // Choosing the second plan prices one connection at ¥80.00. Adding a connection in the
        // next steps doubles this to ¥160.00, so the total is the plan price times the count.
        assertTrue(settle { text(tab, R.id.tv_sum_money) == "¥  80.00" })
        assertEquals(View.VISIBLE, plans(tab)[1].findViewById<View>(R.id.iv_selected).visibility)
        assertEquals(View.INVISIBLE, plans(tab)[0].findViewById<View>(R.id.iv_selected).visibility)
        tap(tab.findViewById(R.id.btn_add))
        assertTrue(settle { text(tab, R.id.tv_sum_money) == "¥  160.00" })
        assertTrue(settle { about(serverExpiry(phone, "2", 2, 0), text(tab, R.id.tv_expire_probly)) })
        // Ticking renew changes only the expiry, requested with renew = 1. The price checked
        // before stays as it was.
        tap(tab.findViewById<CheckBox>(R.id.renew))
        assertTrue(settle { about(serverExpiry(phone, "2", 2, 1), text(tab, R.id.tv_expire_probly)) })

        tap(tab.findViewById(R.id.img_buy_tip))
        assertTrue(settle { shownDialogs().isNotEmpty() })
        val tip = shownDialogs().last().window!!.decorView
        assertEquals(minutes(user.expiration), tip.findViewById<TextView>(R.id.tv_old_expiration2).text.toString())
        assertTrue(about(serverExpiry(phone, "2", 2, 1), tip.findViewById<TextView>(R.id.tv_new_expiration2).text.toString()))
        // With renew ticked, the tip shows the old count (1) and the new count as the chosen count
        // (2). Compare the unrenewed case in the paid-order test, where the tip shows 1 + 2 = 3.
        assertEquals("1", tip.findViewById<TextView>(R.id.tv_old_num2).text.toString())
        assertEquals("2", tip.findViewById<TextView>(R.id.tv_new_num2).text.toString())
    }

    @Test
    fun buyOrdersWithTheChosenPayTypeAndHandsTheOrderToAlipayOrWechat() {
        val phone = "13800000102"
        val tab = openPurchase(phone)
        var alipayInfo: String? = null
        // The handler records the order string and returns false, so the client treats the Alipay
        // result as failed and shows the failure toast.
        PayTask.payment = PayTask.Payment { alipayInfo = it; false }
        tap(tab.findViewById(R.id.btnBuy))
        assertTrue(settle { lastToast() == "支付失败" })
        val alipay = orders(phone).single()
        // Defaults: Alipay, plan id "1", one connection and no renew. The order string handed to
        // Alipay starts with this order's number.
        assertEquals(listOf("alipay", "1", 1, 0), listOf(alipay.payType, alipay.pack["id"], alipay.num, alipay.renew))
        assertTrue(alipayInfo!!.startsWith("out_trade_no=${alipay.orderno}&"))

        tap(tab.findViewById(R.id.ll_wechat))
        assertTrue(tab.findViewById<CompoundButton>(R.id.rb_wechat).isChecked)
        assertFalse(tab.findViewById<CompoundButton>(R.id.rb_alipay).isChecked)
        tap(tab.findViewById(R.id.btnBuy))
        // Choosing WeChat still creates a server order (the second one, `wxpay`) before the client
        // reports that WeChat is not installed. Neither order is paid.
        assertTrue(settle { lastToast() == "手机中没有安装微信客户端!" })
        assertEquals(listOf("alipay", "wxpay"), orders(phone).map { it.payType })
        assertFalse(orders(phone).any { it.paid })
    }

    @Test
    fun aPaidOrderRefreshesTheUserAndTheNewExpiryShows() {
        val phone = "13800000103"
        val tab = openPurchase(phone)
        // The handler marks the order paid on the server, using the order number taken from
        // between "out_trade_no=" and the next '&', and then reports success. This lets the
        // client's follow-up query find the order paid.
        PayTask.payment = PayTask.Payment { server.payOrder(it.substringAfter("out_trade_no=").substringBefore('&')); true }
        tap(tab.findViewById(R.id.btn_add))
        // what the buy tips show before paying: 1 connection now, 2 more bought
        assertTrue(settle { about(serverExpiry(phone, "1", 2, 0), text(tab, R.id.tv_expire_probly)) })
        tap(tab.findViewById(R.id.img_buy_tip))
        val tip = shownDialogs().last().window!!.decorView
        val shownExpiry = text(tip, R.id.tv_new_expiration2)
        assertEquals("3", text(tip, R.id.tv_new_num2))
        // Dialogs are closed so that the buy button's later dialog or toast is the only one left
        // to read.
        shownDialogs().forEach { it.dismiss() }
        tap(tab.findViewById(R.id.btnBuy))
        assertTrue(settle { lastToast() == "支付成功" })
        assertTrue(settle { text(tab, R.id.tv_expire) == "到期时间：" + minutes(account(phone).expiration) })
        // The expiry the tip promised before paying matches the account's expiry after the order
        // is paid, within the two-minute margin.
        assertTrue(about(account(phone).expiration, shownExpiry))
        assertEquals("3", SettingsCache.user!!.maxonline)
        // The refreshed user reaches both SettingsCache and the shared app view model, where the
        // expiry is held as a string of server seconds.
        assertEquals(account(phone).expiration.toString(), FragmentManager.findFragment<PurchaseFragment>(tab).appViewModel.userInfo.value!!.expiration)
        assertEquals("3", tab.findViewById<EditText>(R.id.ed_num).text.toString())
    }

    @Test
    fun theWechatResultQueriesTheOrderOnlyWhenItSucceeded() {
        val phone = "13800000104"
        val tab = openPurchase(phone)
        val before = text(tab, R.id.tv_expire)
        tap(tab.findViewById(R.id.ll_wechat))
        tap(tab.findViewById(R.id.btnBuy))
        assertTrue(settle { orders(phone).isNotEmpty() })
        server.payOrder(orders(phone).single().orderno)
        EventBus.getDefault().post(PaymentEvent().apply { success = false })
        // A failed result is given time to act. The expiry stays the same, which shows that no
        // order query followed it.
        settle(500)
        assertEquals(before, text(tab, R.id.tv_expire))
        EventBus.getDefault().post(PaymentEvent().apply { success = true })
        assertTrue(settle { text(tab, R.id.tv_expire) == "到期时间：" + minutes(account(phone).expiration) })
        assertTrue(before != text(tab, R.id.tv_expire))
    }

    @Test
    fun anOrderTheServerHasNotSeenPaidShowsItsMessage() {
        val phone = "13800000105"
        val tab = openPurchase(phone)
        val expiration = account(phone).expiration
        // Alipay reports success, but the server order stays unpaid, so the client's query returns
        // the server's message and the expiry is left alone.
        PayTask.payment = PayTask.Payment { true }
        tap(tab.findViewById(R.id.btnBuy))
        assertTrue(settle { dialogTexts().contains("订单未支付") })
        assertFalse(orders(phone).single().paid)
        assertEquals("到期时间：" + minutes(expiration), text(tab, R.id.tv_expire))
    }

    @Test
    fun orderAndQueryErrorsShowTheServersMessage() {
        val phone = "13800000106"
        val tab = openPurchase(phone)
        // Logging in on another device replaces the session this one holds, after the order is made.
        PayTask.payment = PayTask.Payment { runBlocking { apiService.login("login", "other", phone, "secret1") }; true }
        tap(tab.findViewById(R.id.btnBuy))
        assertTrue(settle { dialogTexts().contains("登录已失效，请重新登录") })
        assertEquals(1, orders(phone).size)
        shownDialogs().forEach { it.dismiss() }
        tap(tab.findViewById(R.id.btnBuy))
        assertTrue(settle { dialogTexts().contains("登录已失效，请重新登录") })
        // The second purchase is refused when the order is requested, because the token is already
        // stale, so no second order is created.
        assertEquals(1, orders(phone).size)
    }

    @Test
    fun anActivePlanKeepsItsCountAndCountsStopAtTheLimit() {
        val phone = "13800000107"
        val tab = openPurchase(phone) { maxonline = 3 }
        val count = tab.findViewById<EditText>(R.id.ed_num)
        // An account with three connections on an active plan opens with 3 as the count, priced at
        // 3 × ¥30 = ¥90.00.
        assertEquals("3", count.text.toString())
        assertEquals("¥  90.00", text(tab, R.id.tv_sum_money))
        tap(tab.findViewById(R.id.btn_remove))
        assertEquals("当前套餐未到期，不能降低连接数", lastToast())
        assertEquals("3", count.text.toString())
        count.setText("1")
        settle(300)
        // Typing a lower count is also put back to the current 3 while the plan is active, the
        // same rule the minus button follows.
        assertEquals("3", count.text.toString())
        count.setText("800")
        settle(300)
        // Counts above 500 are clamped to 500 with a toast, and the price follows: 500 × ¥30 =
        // ¥15000.00.
        assertEquals("500", count.text.toString())
        assertEquals("购买500以上连接数，请联系客服", lastToast())
        assertTrue(settle { text(tab, R.id.tv_sum_money) == "¥  15000.00" })

        // Renewing the same count only adds the plan's hours to the current expiry, worked out here.
        count.setText("3")
        assertTrue(settle { about(serverExpiry(phone, "1", 3, 0), text(tab, R.id.tv_expire_probly)) })
        tap(tab.findViewById<CheckBox>(R.id.renew))
        // This is an exact match, not a two-minute match: with renew and the same count, the shown
        // expiry is the current expiry plus 720 hours, and the buy-tip icon is hidden.
        assertEquals(minutes(account(phone).expiration + 720 * 3600), text(tab, R.id.tv_expire_probly))
        assertEquals(View.INVISIBLE, tab.findViewById<View>(R.id.img_buy_tip).visibility)
    }

    @Test
    fun anExpiredAccountMayLowerItsCountAndIsPricedFromNow() {
        val phone = "13800000108"
        // The account expired an hour ago, so the limit on lowering the count no longer applies.
        val tab = openPurchase(phone) { maxonline = 3; expiration = ApiServer.now() - 3600 }
        val count = tab.findViewById<EditText>(R.id.ed_num)
        tap(tab.findViewById(R.id.btn_remove))
        assertEquals("2", count.text.toString())
        assertEquals("¥  60.00", text(tab, R.id.tv_sum_money))
        // For an expired account, the new expiry is reckoned from now plus the plan's 720 hours,
        // not from the old expiry.
        assertTrue(about(ApiServer.now() + 720 * 3600, text(tab, R.id.tv_expire_probly)))
        count.setText("")
        settle(300)
        // An empty count is priced as one connection (¥30.00).
        assertEquals("¥  30.00", text(tab, R.id.tv_sum_money))
    }
}
