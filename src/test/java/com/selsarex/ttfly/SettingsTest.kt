/*
 * Tests the settings screen and the screens it opens, driving MainActivity through its navigation
 * host and checking the results in SettingsCache, ConfigStore, AppCache and the running tunnel.
 * `startMain` prepares the logged-in cache and activity, and `toSettings` walks Mine to settings.
 * The remaining helpers find the current navigation fragment, its ConfigItemView rows and their
 * switches. Activity controllers are kept per activity so a test can move one through pause, stop
 * and destroy. Apps are installed on Robolectric's package manager before the picker reads them.
 */
package com.selsarex.ttfly

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Build
import android.view.View
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import apiserver.ApiServer
import com.selsarex.ttfly.app.view.ConfigItemView
import com.selsarex.ttfly.app.view.SwitchButton
import com.selsarex.ttfly.data.bean.UserInfo
import com.selsarex.ttfly.network.apiService
import com.selsarex.ttfly.ui.activity.MainActivity
import com.selsarex.ttfly.ui.activity.SplashActivity
import com.selsarex.ttfly.ui.fragment.me.AvoidInterruptFragment
import com.selsarex.ttfly.ui.fragment.me.SelectAppFragment
import com.selsarex.ttfly.ui.fragment.me.SettingsFragment
import com.selsarex.ttfly.ui.fragment.me.SpecifyAppFragment
import com.selsarex.ttfly.util.AppCache
import com.selsarex.ttfly.util.ConfigStore
import com.selsarex.ttfly.util.SettingsCache
import com.selsarex.ttfly.viewmodel.state.AppViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import tunnel.TunnelReceiver

/** Settings and the screens it opens, reached from MainActivity (as the splash opens it) through the Mine tab. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * A getter, so each use reads the application Robolectric set up for the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Keeps each started activity's controller so a test can later drive that activity's
     * lifecycle, such as destroying it to check that the cached app list is dropped.
     */
    private val controllers = HashMap<MainActivity, ActivityController<MainActivity>>()

    // ---- settings ----

    @Test
    fun switchesAndModeAreStoredAndTheInfoIconDescribesTheItem() {
        val main = openSettings("13900000201")
        tap(switchOf(main, R.id.menuAutomaticReconnection))
        tap(switchOf(main, R.id.menuNetworkLock))
        tap(switchOf(main, R.id.menuAllowRating))
        // One tap each turns auto-reconnect off, network lock on and rating off, which shows that
        // they start on, off and on.
        assertFalse(SettingsCache.autoReconnecting)
        assertTrue(SettingsCache.networkLock)
        assertFalse(SettingsCache.allowedDiscuss)

        tap(item(main, R.id.menuVpnMode))
        assertTrue(dialogTexts().containsAll(listOf("自动", "TCP", "UDP")))
        tap(shownDialogs().last().findViewById(R.id.layoutImplUDP))
        // Picking a mode closes the dialog straight away and stores the mode. The item's hint then
        // shows the mode.
        assertTrue(shownDialogs().isEmpty())
        assertEquals("UDP", SettingsCache.vpnMode)
        assertEquals("UDP", item(main, R.id.menuVpnMode).configItemHint)

        tap(item(main, R.id.menuNetworkLock).findViewById(R.id.configItemHintImg))
        // The info icon opens a dialog with exactly three texts: the item's title, its description
        // string and the confirm button.
        assertEquals(listOf("断线保护", app.getString(R.string.text_network_lock_desc), "确定"), dialogTexts())
    }

    // ---- keep running ----

    @Test
    fun keepRunningAsksForTheBatteryExemptionAndOpensTheVendorPageOrSaysNotSupported() {
        val main = openSettings("13900000202")
        tap(item(main, R.id.menuAvoidInterrupt))
        assertTrue(screen(main) is AvoidInterruptFragment)
        tap(view(main).findViewById(R.id.tv_battery))
        val asked = shadowOf(main).nextStartedActivityForResult
        // The exemption request carries the action and a `package:` URI naming this app, and is
        // started for a result.
        assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", asked.intent.action)
        assertEquals("package:" + app.packageName, asked.intent.dataString)
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_CANCELED, null)
        settle(300)
        // A cancelled request brings up the dialog asking to allow background running. An OK
        // result (below) changes the row's text to the opened string and clears the red-dot flag.
        assertTrue(dialogTexts().contains(app.getString(R.string.dialog_allow_back_run)))
        tap(viewWithText("知道了")!!)
        tap(view(main).findViewById(R.id.tv_battery))
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        settle(300)
        assertEquals(app.getString(R.string.more_opened), view(main).findViewById<TextView>(R.id.tv_battery).text)
        assertFalse(SettingsCache.showRedCircle)

        // A real phone (a light sensor and a named Bluetooth adapter) of a vendor with an autostart page
        shadowOf(app.getSystemService(SensorManager::class.java)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT))
        shadowOf(app).grantPermissions(android.Manifest.permission.BLUETOOTH_CONNECT)
        BluetoothAdapter.getDefaultAdapter().setName("phone")
        ReflectionHelpers.setStaticField(Build::class.java, "BRAND", "Xiaomi")
        // With `checkActivities(true)`, Robolectric only starts activities that resolve, so the
        // vendor page counts as present only after it is registered.
        shadowOf(app).checkActivities(true)
        val autostart = Intent().setClassName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")
        shadowOf(app.packageManager).addActivityIfNotPresent(autostart.component!!)
        tap(view(main).findViewById(R.id.tv_background_run))
        assertTrue(dialogTexts().contains(app.getString(R.string.dialog_background_content)))
        tap(viewWithText("确定")!!)
        assertEquals(autostart.component, shadowOf(main).nextStartedActivity.component)

        // Without that page installed the screen says so
        shadowOf(app.packageManager).removeActivity(autostart.component!!)
        tap(view(main).findViewById(R.id.tv_background_run))
        tap(viewWithText("确定")!!)
        // Once the page is removed it no longer resolves, and the screen shows the not-supported
        // toast instead of starting anything.
        assertEquals(app.getString(R.string.dialog_not_support_setting), toastText())
    }

    // ---- per-app proxy ----

    @Test
    fun perAppProxySwitchPicksAppsAndALongPressRemovesThem() {
        install("com.example.chat", "chat")
        install("com.example.video", "video")
        val main = openSettings("13900000203")
        tap(item(main, R.id.menuSpecifyApps))
        assertTrue(screen(main) is SpecifyAppFragment)
        tap(switchOf(main, R.id.menuSpecifyApps))
        // The picker lists three apps: the two installed here plus this app itself, as the picker
        // test shows.
        assertTrue(settle { screen(main) is SelectAppFragment && appRows(main).size == 3 })
        tap(appRows(main).first { "chat" in texts(it) })
        tap(appRows(main).first { "video" in texts(it) })
        toolbarBack(main)

        assertTrue(screen(main) is SpecifyAppFragment)
        // The specify screen shows a header row ("add app") followed by the chosen apps in the
        // order they were picked, and ConfigStore keeps the package names in the same order.
        assertEquals(listOf(listOf("添加应用"), listOf("chat"), listOf("video")), appRows(main).map { texts(it) })
        assertTrue(ConfigStore.getAppSelectionEnabled())
        assertEquals(listOf("com.example.chat", "com.example.video"), ConfigStore.getAllowedAppsPackageNames())
        toolbarBack(main)
        assertEquals("开启", item(main, R.id.menuSpecifyApps).configItemHint)

        tap(item(main, R.id.menuSpecifyApps))
        // Row 0 is the header, so index 1 is the first chosen app (chat).
        removeRow(main, 1)
        assertEquals(listOf(listOf("添加应用"), listOf("video")), appRows(main).map { texts(it) })
        assertEquals(listOf("com.example.video"), ConfigStore.getAllowedAppsPackageNames())
        toolbarBack(main)
        tap(item(main, R.id.menuSpecifyApps))
        // Reopening the screen shows the same list, so the removal was stored and not only dropped
        // from the view.
        assertEquals(listOf(listOf("添加应用"), listOf("video")), appRows(main).map { texts(it) })

        // Removing the last app turns the feature off
        removeRow(main, 1)
        assertEquals(listOf(listOf("添加应用")), appRows(main).map { texts(it) })
        assertFalse(ConfigStore.getAppSelectionEnabled())
        // Removing the last app also turns selection off and deletes the stored selection from
        // AppCache.
        assertNull(AppCache.get(app).getAsObject("selected_apps_list"))
        toolbarBack(main)
        assertEquals("关闭", item(main, R.id.menuSpecifyApps).configItemHint)
    }

    @Test
    fun theAppsPickedAfterAnEmptyPickReachTheTunnelAndOffRoutesAllApps() {
        install("com.example.chat", "chat")
        install("com.example.video", "video")
        val main = openSettings("13900000208")
        tap(item(main, R.id.menuSpecifyApps))
        // the picker left without a choice turns the switch off
        tap(switchOf(main, R.id.menuSpecifyApps))
        assertTrue(settle { screen(main) is SelectAppFragment && appRows(main).size == 3 })
        toolbarBack(main)
        // Leaving the picker without a choice turns the switch off again.
        assertFalse(switchOf(main, R.id.menuSpecifyApps).isChecked)
        tap(switchOf(main, R.id.menuSpecifyApps))
        assertTrue(settle { screen(main) is SelectAppFragment && appRows(main).size == 3 })
        tap(appRows(main).first { "chat" in texts(it) })
        tap(appRows(main).first { "video" in texts(it) })
        toolbarBack(main)
        assertTrue(switchOf(main, R.id.menuSpecifyApps).isChecked)
        assertTrue(ConfigStore.getAppSelectionEnabled())

        toolbarBack(main)
        // Two backs: from the specify screen to settings, then from settings to the main screen.
        toolbarBack(main)
        connect(main)
        // The tunnel routes exactly the packages chosen in the picker.
        assertEquals(setOf("com.example.chat", "com.example.video"), TunnelReceiver.routedApps())
        // switched off, the next connection routes all apps
        tap(main.findViewById(R.id.btnConnect))
        // Tapping connect while the tunnel runs stops it; the test waits until no tunnel is
        // running.
        assertTrue(settle { TunnelReceiver.running() == null })
        toSettings(main)
        tap(item(main, R.id.menuSpecifyApps))
        tap(switchOf(main, R.id.menuSpecifyApps))
        toolbarBack(main)
        toolbarBack(main)
        connect(main)
        // With selection turned off, the tunnel receives an empty app set.
        assertEquals(emptySet<String>(), TunnelReceiver.routedApps())
    }

    // ---- choose apps ----

    @Test
    fun appPickerListsInstalledAppsOnceCachedAndShowsTheChoiceAgain() {
        install("com.example.chat", "chat")
        val main = openSettings("13900000204")
        tap(item(main, R.id.menuSpecifyApps))
        tap(switchOf(main, R.id.menuSpecifyApps))
        assertTrue(settle { screen(main) is SelectAppFragment && appRows(main).size == 2 })
        // Only this app and chat are listed, each row showing a single label.
        assertEquals(setOf("ttfly", "chat"), appRows(main).map { texts(it).single() }.toSet())
        tap(appRows(main).first { "chat" in texts(it) })
        assertTrue(checked(appRows(main).first { "chat" in texts(it) }))
        toolbarBack(main)

        // An app installed later is not listed while the cached list lasts; the choice shows checked
        install("com.example.video", "video")
        tap(view(main).findViewById(R.id.layoutAddApps))
        assertTrue(settle { screen(main) is SelectAppFragment && appRows(main).size == 2 })
        // The picker reads the list cached under `all_apps_list`, so video, installed after it was
        // cached, is missing, while chat still shows as checked.
        assertEquals(mapOf("ttfly" to false, "chat" to true), appRows(main).associate { texts(it).single() to checked(it) })
        toolbarBack(main)

        // Closing the main screen drops the cached list, so the next start reads the package manager
        controllers.getValue(main).pause().stop().destroy()
        // Destroying the activity clears that cached list from AppCache.
        assertNull(AppCache.get(app).getAsObject("all_apps_list"))
    }

    // ---- rules ----

    @Test
    fun storedSettingsShowAgainAndOnlyTheSpecifyAppsSwitchChangesItsHint() {
        val main = openSettings("13900000205")
        tap(switchOf(main, R.id.menuAutomaticReconnection))
        tap(item(main, R.id.menuVpnMode))
        tap(shownDialogs().last().findViewById(R.id.layoutImplTCP))
        tap(item(main, R.id.menuSpecifyApps))
        install("com.example.chat", "chat")
        tap(switchOf(main, R.id.menuSpecifyApps))
        assertTrue(settle { screen(main) is SelectAppFragment && appRows(main).isNotEmpty() })
        tap(appRows(main).first())
        toolbarBack(main)
        toolbarBack(main)
        assertEquals("开启", item(main, R.id.menuSpecifyApps).configItemHint)

        // network lock and the keep-running screen send their own events: the hint stays
        tap(switchOf(main, R.id.menuNetworkLock))
        // Changing network lock leaves the specify-apps hint unchanged.
        assertEquals("开启", item(main, R.id.menuSpecifyApps).configItemHint)
        tap(item(main, R.id.menuAvoidInterrupt))
        tap(view(main).findViewById(R.id.tv_background_run))
        toolbarBack(main)
        // Going through the keep-running screen leaves the specify-apps hint unchanged too.
        assertEquals("开启", item(main, R.id.menuSpecifyApps).configItemHint)

        // Opened again, settings shows what was stored
        toolbarBack(main)
        toSettings(main)
        assertFalse(switchOf(main, R.id.menuAutomaticReconnection).isChecked)
        assertTrue(switchOf(main, R.id.menuNetworkLock).isChecked)
        assertTrue(switchOf(main, R.id.menuAllowRating).isChecked)
        assertEquals("TCP", item(main, R.id.menuVpnMode).configItemHint)
        assertEquals("开启", item(main, R.id.menuSpecifyApps).configItemHint)
        tap(item(main, R.id.menuSpecifyApps))
        assertTrue(switchOf(main, R.id.menuSpecifyApps).isChecked)
        // One app was chosen; the header row is left out of the count.
        assertEquals(1, appRows(main).size - 1)
    }

    @Test
    fun settingsCannotBeOpenedWhileConnected() {
        val main = startMain("13900000206")
        val appViewModel = (app as XApplication).getAppViewModelProvider().get(AppViewModel::class.java)
        // With `isRunning` at 31, tapping the settings entry keeps navigation on the main fragment
        // and shows a toast. With 32, `toSettings` reaches settings.
        appViewModel.isRunning.value = 31
        tap(main.findViewById(R.id.menu_mine))
        tap(main.findViewById(R.id.ll_setting))
        assertEquals(R.id.mainFragment, navHost(main).navController.currentDestination!!.id)
        assertEquals("请断开连接后再修改设置", toastText())
        appViewModel.isRunning.value = 32
        toSettings(main)
    }

    @Test
    fun logoutAsksThenSignsOutAndRelaunchesToLogin() {
        val main = openSettings("13900000207")
        tap(view(main).findViewById(R.id.buttonLogout))
        assertTrue(dialogTexts().containsAll(listOf("温馨提示", "确定退出登录？")))
        tap(viewWithText("取消")!!)
        // Cancelling closes the dialog and leaves the user logged in.
        assertTrue(shownDialogs().isEmpty() && SettingsCache.login)
        tap(view(main).findViewById(R.id.buttonLogout))
        // Confirming triggers a relaunch, which is why the tap runs inside `relaunching`.
        relaunching { tap(viewWithText("确定")!!) }
        assertFalse(SettingsCache.login)
        assertNull(SettingsCache.user)
        assertTrue(SettingsCache.isRelaunch)
        // Logging out clears login and user, sets the relaunch flag and starts SplashActivity
        // next.
        assertEquals(SplashActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    // ---- helpers ----

    /** An account on the server stand-in, logged in through the API as the login screen does. */
    private fun loggedIn(phone: String): UserInfo = runBlocking {
        // An existing account for the phone is reused. Here the whole phone number serves as the
        // account id, unlike PurchaseTest.
        server.accounts.getOrPut(phone) { ApiServer.Account(phone, phone, "secret1", "T$phone", null) }
        apiService.login("login", "device-$phone", phone, "secret1").data
    }

    /** What the splash and the login leave behind, then MainActivity as the splash opens it. */
    private fun startMain(phone: String): MainActivity {
        SettingsCache.setFirst(false)
        SettingsCache.firstIn = false
        // `registered` is also set here, unlike PurchaseTest.
        SettingsCache.registered = true
        SettingsCache.login = true
        SettingsCache.user = loggedIn(phone)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        controllers[main] = controller
        // baseInfo is not put into the cache here. The test waits until it is filled in and the
        // Mine tab's settings entry exists.
        assertTrue(settle { SettingsCache.baseInfo != null && main.findViewById<View>(R.id.ll_setting) != null })
        return main
    }

    private fun openSettings(phone: String): MainActivity = startMain(phone).also { toSettings(it) }

    /** Home's connect button, until the tunnel runs. */
    private fun connect(main: MainActivity) {
        tap(main.findViewById(R.id.menu_home))
        tap(main.findViewById(R.id.btnConnect))
        // Starting the tunnel is given a longer limit (8000) than the default settling.
        assertTrue(settle(8000) { TunnelReceiver.running() != null })
    }

    /** Mine tab, then its settings entry. */
    private fun toSettings(main: MainActivity) {
        tap(main.findViewById(R.id.menu_mine))
        tap(main.findViewById(R.id.ll_setting))
        assertTrue(settle { screen(main) is SettingsFragment })
    }

    private fun navHost(main: MainActivity) =
        main.supportFragmentManager.findFragmentById(R.id.main_fragment) as androidx.navigation.fragment.NavHostFragment

    /**
     * The primary navigation fragment of the host's child manager is the screen currently shown.
     */
    private fun screen(main: MainActivity): Fragment? = navHost(main).childFragmentManager.primaryNavigationFragment

    private fun view(main: MainActivity): View = screen(main)!!.requireView()

    private fun item(main: MainActivity, id: Int): ConfigItemView = view(main).findViewById(id)

    private fun switchOf(main: MainActivity, id: Int): SwitchButton = item(main, id).findViewById(R.id.sb_switch)

    /** The toolbar's back arrow. */
    private fun toolbarBack(main: MainActivity) {
        val toolbar = view(main).findViewById<Toolbar>(R.id.toolbar)
        // The first ImageButton child of the toolbar is taken to be the navigation (back) arrow.
        tap((0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton })
        settle(200)
    }

    /** Rows of the list the screen shows (the picker's apps, or the chosen apps under their header). */
    private fun appRows(main: MainActivity): List<View> {
        val list = view(main).findViewById<RecyclerView>(R.id.apps_recyclerView) ?: view(main).findViewById(R.id.listSpecifiedApps)
        // The list is measured and laid out at a fixed 1080 × 1920 so that its children exist
        // without a real layout pass. When there is no picker RecyclerView, the specify screen's
        // list is used instead.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /** Long-presses a chosen app and picks "删除" in the menu that opens. */
    private fun removeRow(main: MainActivity, index: Int) {
        appRows(main)[index].performLongClick()
        val menu = shadowOf(app).latestPopupWindow.contentView as ListView
        // The long press opens a popup whose list holds a single item, "删除" (delete), at position
        // 0.
        assertEquals("删除", texts(menu.adapter.getView(0, null, menu)).single())
        // The click on position 0 goes to the popup's own list, and the removal is then given time
        // to update the list and storage.
        menu.performItemClick(menu.adapter.getView(0, null, menu), 0, 0)
        settle(300)
    }

    /**
     * A row counts as checked when its check image is visible.
     */
    private fun checked(row: View) = row.findViewById<View>(R.id.imageCheck).visibility == View.VISIBLE

    private fun install(packageName: String, label: String) {
        val info = PackageInfo()
        info.packageName = packageName
        info.applicationInfo = ApplicationInfo()
        info.applicationInfo.packageName = packageName
        // `nonLocalizedLabel` gives the app a label without needing resources, and this label is
        // what the picker rows show.
        info.applicationInfo.nonLocalizedLabel = label
        shadowOf(app.packageManager).installPackage(info)
    }

    /** The text of the last toast (utilcode's toasts carry it in their own view). */
    private fun toastText(): String? {
        val toast = ShadowToast.getLatestToast() ?: return null
        // The text in the toast's own view comes first, but only when that view holds exactly one
        // text. Otherwise the shadow's recorded text is used, the reverse of PurchaseTest's order.
        return toast.view?.let { texts(it).singleOrNull() } ?: ShadowToast.getTextOfLatestToast()
    }
}
