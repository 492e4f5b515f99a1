/*
 * Drives the account screens under Robolectric from a real start, splash then optionally the
 * guide, into LoginActivity and its nav graph. Tests cover login, register and password reset
 * against the API server, back handling, web pages and input checks. Each test makes its own phone
 * numbers, so accounts on server never collide. Every tap goes through tapped, which keeps taps
 * more than 500 ms apart, and each tap or back is followed by a short settle so navigation and
 * dialogs land first. Server requests are awaited for up to 10 seconds.
 */
package com.selsarex.ttfly

import android.Manifest
import android.app.Activity
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.appcompat.widget.Toolbar
import androidx.navigation.Navigation
import apiserver.ApiServer
import com.selsarex.ttfly.app.view.PasswordEditText
import com.selsarex.ttfly.ui.activity.LoginActivity
import com.selsarex.ttfly.ui.activity.MainActivity
import com.selsarex.ttfly.ui.activity.SplashActivity
import com.selsarex.ttfly.ui.activity.WebActivity
import com.selsarex.ttfly.ui.activity.WelcomeActivity
import com.selsarex.ttfly.util.EmulatorDetector
import com.selsarex.ttfly.util.SettingsCache
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** The account screens, reached from the start (splash, guide) against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LoginTest {
    /**
     * Read on each use, so it is always the application of the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun loginFillsTheSavedAccountAndOpensMain() {
        // Saving the name and password first is what makes the login screen open with both fields
        // filled.
        val phone = newAccount("secret1")
        SettingsCache.setUserName(phone)
        SettingsCache.setPassword("secret1")
        val login = openLogin()
        assertEquals(phone, field(login, R.id.textAccountName))
        assertEquals("secret1", field(login, R.id.textPassword))
        tap(login, R.id.buttonLogin)
        // Waits for the request to come back, then checks that MainActivity was the activity
        // started.
        assertTrue(await { shadowOf(login).peekNextStartedActivity() != null })
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        assertTrue(login.isFinishing)
        assertEquals(phone, SettingsCache.user!!.username)
        assertTrue(SettingsCache.login)
        // The login registers this device on the account, under "nasid", with the id from
        // EmulatorDetector.
        assertEquals(EmulatorDetector.getDeviceId(app), server.accounts.getValue(phone).devices.single()["nasid"])
    }

    @Test
    fun registerWithCaptchaAndSmsCodeLogsInAndOpensMain() {
        val login = openLogin(register = true)
        assertEquals(R.id.registerFragment, destination(login))
        tap(login, R.id.buttonCannotReceiveVerificationCode)
        // The help dialog is checked by its title, then dismissed so later dialog checks start
        // empty.
        assertTrue(dialogTexts().contains(app.getString(R.string.prompt_title_cannot_receive_code)))
        shownDialogs().forEach { it.dismiss() }
        val captcha = login.findViewById<ImageView>(R.id.imageCaptcha)
        // The captcha image must load and the server must have issued a captcha, so lastCaptcha
        // holds the code the image shows.
        assertTrue(await { captcha.drawable != null && server.lastCaptcha.isNotEmpty() })
        val first = captcha.drawable
        tap(login, R.id.layoutRefreshCaptcha)
        // A refresh counts only when it gives a new drawable object, not the first one again.
        assertTrue(await { captcha.drawable != null && captcha.drawable !== first })
        val phone = newPhone()
        type(login, R.id.textAccount, phone)
        type(login, R.id.textCaptcha, server.lastCaptcha)
        tap(login, R.id.tv_countGetCode)
        assertTrue(await { server.smsCodes[phone] != null })
        val countdown = login.findViewById<TextView>(R.id.tv_countGetCode)
        assertTrue(await { countdown.text.endsWith("s") })
        // The countdown shows seconds followed by "s" and is expected between 50 and 60 just after
        // the code is sent.
        assertTrue(countdown.text.removeSuffix("s").toString().toInt() in 50..60)
        type(login, R.id.textVerificationCode, server.smsCodes.getValue(phone))
        type(login, R.id.textPassword, "secret2")
        tap(login, R.id.buttonRegister)
        assertTrue(await { shadowOf(login).peekNextStartedActivity() != null })
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        assertEquals("secret2", server.accounts.getValue(phone).password)
        assertEquals(phone, SettingsCache.user!!.username)
        assertTrue(SettingsCache.registered)
        // A successful register saves the account and its new password in SettingsCache.
        assertEquals("secret2", SettingsCache.password)
    }

    @Test
    fun resetPasswordReturnsToLoginAndTheNewPasswordWorks() {
        val phone = newAccount("oldpass1")
        val login = openLogin()
        // no captcha address at first: the hint shows until a refresh brings the image
        val baseInfo = SettingsCache.baseInfo
        // Clears the base info before the reset page opens, so the page has no captcha address;
        // the saved copy is put back before the refresh.
        SettingsCache.clearBaseInfo()
        tap(login, R.id.textForgotPassword)
        assertEquals(R.id.resetPasswordFragment, destination(login))
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.textRefreshCaptcha).visibility)
        SettingsCache.baseInfo = baseInfo
        tap(login, R.id.layoutRefreshCaptcha)
        assertTrue(await { login.findViewById<ImageView>(R.id.imageCaptcha).drawable != null })
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.imageCaptcha).visibility)
        type(login, R.id.textAccount, phone)
        type(login, R.id.textCaptcha, server.lastCaptcha)
        tap(login, R.id.tv_countGetCode)
        assertTrue(await { server.smsCodes[phone] != null })
        type(login, R.id.textVerificationCode, server.smsCodes.getValue(phone))
        type(login, R.id.textPassword, "newpass1")
        tap(login, R.id.buttonResetPassword)
        // A successful reset sends the user back to the login page, where the new password is
        // typed.
        assertTrue(await { destination(login) == R.id.loginFragment })
        assertEquals("newpass1", server.accounts.getValue(phone).password)
        type(login, R.id.textAccountName, phone)
        type(login, R.id.textPassword, "newpass1")
        tap(login, R.id.buttonLogin)
        assertTrue(await { shadowOf(login).peekNextStartedActivity() != null })
        assertEquals(phone, SettingsCache.user!!.username)
    }

    @Test
    fun backStepsUpAndLeavesOnlyOnASecondPressAtTheRoot() {
        val login = openLogin()
        assertEquals(R.id.loginFragment, destination(login))
        tap(login, R.id.textRegister)
        assertEquals(R.id.registerFragment, destination(login))
        back(login)
        assertEquals(R.id.loginFragment, destination(login))
        back(login)
        assertFalse(login.isFinishing)
        // At the root the first back only shows the toast; the second, within the app's window,
        // finishes the activity.
        assertEquals("再按一次退出程序", toast())
        back(login)
        assertTrue(login.isFinishing)
    }

    @Test
    fun registerActionMakesRegisterTheRootForBack() {
        val login = openLogin(register = true)
        back(login)
        // The first back on the register page does not leave the page and does not finish the
        // activity; the second finishes it.
        assertEquals(R.id.registerFragment, destination(login))
        assertFalse(login.isFinishing)
        back(login)
        assertTrue(login.isFinishing)
    }

    @Test
    fun aLoginAfterTripsToAWebPageOpensMainOnceAndNoResultComesBack() {
        val phone = newAccount("secret1")
        val login = openLogin()
        type(login, R.id.textAccountName, phone)
        type(login, R.id.textPassword, "wrong99")
        tap(login, R.id.buttonLogin)
        // A wrong password first, so an error dialog has been shown before the trips to the web
        // page.
        assertTrue(await { dialogTexts().contains("手机号或密码错误") })
        shownDialogs().forEach { it.dismiss() }
        repeat(2) {
            tap(login, R.id.tv_website)
            assertEquals(R.id.webFragment, destination(login))
            back(login)
            assertEquals(R.id.loginFragment, destination(login))
        }
        // Returning from the web page twice must not bring the earlier error dialog back.
        assertTrue(shownDialogs().isEmpty())
        type(login, R.id.textAccountName, phone)
        type(login, R.id.textPassword, "secret1")
        tap(login, R.id.buttonLogin)
        assertTrue(await { shadowOf(login).peekNextStartedActivity() != null })
        // Extra time for a second start to show up, if there were one; the queue must then hold
        // exactly one MainActivity.
        settle(300)
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        assertNull(shadowOf(login).nextStartedActivity)
        assertTrue(shownDialogs().isEmpty())
    }

    @Test
    fun webPageInTheGraphShowsItsUrlStepsBackAndCloses() {
        val login = openLogin(register = true)
        clickLink(login.findViewById(R.id.textPrivacyUrlAndTerms), app.getString(R.string.text_privacy))
        assertEquals(R.id.webFragment, destination(login))
        assertEquals(app.getString(R.string.register_privacy_title), login.findViewById<Toolbar>(R.id.toolbar).title)
        val web = webView(login)
        // The privacy page loads the URL in the cached base info.
        assertEquals(SettingsCache.baseInfo!!.privacy_clause, shadowOf(web).lastLoadedUrl)
        followLink(web)
        back(login)
        assertEquals(R.id.webFragment, destination(login))
        // After the followed link, back steps the WebView back to the first page instead of
        // leaving the web page.
        assertEquals(SettingsCache.baseInfo!!.privacy_clause, web.url)
        back(login)
        assertEquals(R.id.registerFragment, destination(login))

        // The terms link opens the terms page; the toolbar's back closes it.
        clickLink(login.findViewById(R.id.textPrivacyUrlAndTerms), app.getString(R.string.text_agreement))
        assertEquals(app.getString(R.string.text_terms_of_agreement), login.findViewById<Toolbar>(R.id.toolbar).title)
        assertEquals(SettingsCache.baseInfo!!.services_clause, shadowOf(webView(login)).lastLoadedUrl)
        clickNavigation(login.findViewById(R.id.toolbar))
        // The navigation tap pops the web page; a short settle lets the pop finish before the
        // destination check.
        settle(200)
        assertEquals(R.id.registerFragment, destination(login))

        // with no base info cached, both links still open a page
        SettingsCache.clearBaseInfo()
        for (phrase in listOf(R.string.text_privacy, R.string.text_agreement)) {
            clickLink(login.findViewById(R.id.textPrivacyUrlAndTerms), app.getString(phrase))
            assertEquals(R.id.webFragment, destination(login))
            back(login)
        }
    }

    @Test
    fun webActivityFromThePrivacyPopupShowsItsUrlStepsBackAndCloses() {
        val splash = splash()
        // The splash shows the privacy popup because these tests leave the first-run flag as set
        // by the app.
        assertTrue(await { dialogTexts().isNotEmpty() })
        clickLink(shownDialogs().last().findViewById(R.id.tv_content), app.getString(R.string.text_privacy))
        val intent = shadowOf(splash).nextStartedActivity
        assertEquals(WebActivity::class.java.name, intent.component!!.className)
        val page = Robolectric.buildActivity(WebActivity::class.java, intent).setup().get()
        assertEquals("隐私政策", page.findViewById<Toolbar>(R.id.toolbar).title)
        val web = webView(page)
        assertEquals(SettingsCache.baseInfo!!.privacy_clause, shadowOf(web).lastLoadedUrl)
        followLink(web)
        back(page)
        // With WebView history, back only steps back in the page; the toolbar's navigation button
        // then finishes WebActivity.
        assertFalse(page.isFinishing)
        assertEquals(SettingsCache.baseInfo!!.privacy_clause, web.url)
        clickNavigation(page.findViewById(R.id.toolbar))
        assertTrue(page.isFinishing)
    }

    @Test
    fun loginInputRulesStopBeforeTheServer() {
        val phone = newAccount("secret1")
        val login = openLogin()
        // Each case fails one local rule: a 10-digit phone, an 11-digit number starting "12", an
        // empty password and a 5-character password. Each must end with its own toast.
        for ((account, password, prompt) in listOf(
            Triple("1390000000", "secret1", R.string.login_phone_tip),
            Triple("12345678901", "secret1", R.string.login_phone_tip),
            Triple(phone, "", R.string.login_pwd_hint),
            Triple(phone, "12345", R.string.login_pwd_tip)
        )) {
            type(login, R.id.textAccountName, account)
            type(login, R.id.textPassword, password)
            tap(login, R.id.buttonLogin)
            assertEquals(app.getString(prompt), toast())
        }
        settle(300)
        // The device list is still empty, so no login request reached the server.
        assertTrue(server.accounts.getValue(phone).devices.isEmpty())
        assertNull(shadowOf(login).peekNextStartedActivity())
    }

    @Test
    fun registerInputRulesCheckPhoneCaptchaPasswordAndCode() {
        val login = openLogin(register = true)
        val phone = newPhone()
        // A 10-digit number fails before the captcha is checked; an 11-digit one then fails for
        // the empty captcha.
        type(login, R.id.textAccount, "1390000000")
        tap(login, R.id.tv_countGetCode)
        assertEquals(app.getString(R.string.login_phone_tip), toast())
        type(login, R.id.textAccount, phone)
        tap(login, R.id.tv_countGetCode)
        assertEquals(app.getString(R.string.prompt_enter_captcha), toast())
        // Each case breaks one rule while the others hold: 5 characters, 21 characters, the
        // password equal to the phone, and a 3-digit code.
        for ((password, code, prompt) in listOf(
            Triple("12345", "1234", R.string.login_pwd_tip),
            Triple("a".repeat(21), "1234", R.string.login_pwd_tip_max),
            Triple(phone, "1234", R.string.register_pwd_tip),
            Triple("secret3", "123", R.string.register_code)
        )) {
            type(login, R.id.textPassword, password)
            type(login, R.id.textVerificationCode, code)
            tap(login, R.id.buttonRegister)
            assertEquals(app.getString(prompt), toast())
        }
        settle(300)
        // Neither an SMS code nor an account was made for the phone, so every check stopped before
        // the server.
        assertTrue(server.smsCodes[phone] == null && !server.accounts.containsKey(phone))
    }

    @Test
    fun serverErrorsShowTheServersMessage() {
        val phone = newAccount("secret1")
        val login = openLogin()
        type(login, R.id.textAccountName, phone)
        type(login, R.id.textPassword, "wrong99")
        tap(login, R.id.buttonLogin)
        assertTrue(await { dialogTexts().contains("手机号或密码错误") })
        tap(login, R.id.textForgotPassword)
        type(login, R.id.textAccount, newPhone())
        type(login, R.id.textPassword, "secret9")
        type(login, R.id.textVerificationCode, "1234")
        tap(login, R.id.buttonResetPassword)
        // A reset for a phone that has never registered shows the server's message.
        assertTrue(await { dialogTexts().contains("该手机号未注册") })

        // Register: a wrong captcha, then a wrong SMS code, then a phone already registered.
        val register = openLogin(register = true)
        val other = newPhone()
        type(register, R.id.textAccount, other)
        type(register, R.id.textCaptcha, "zz")
        tap(register, R.id.tv_countGetCode)
        // The captcha "zz" is wrong, so no SMS is sent and the server's captcha error is shown.
        assertTrue(await { dialogTexts().contains("图形验证码错误") })
        type(register, R.id.textVerificationCode, "0000")
        type(register, R.id.textPassword, "secret1")
        tap(register, R.id.buttonRegister)
        assertTrue(await { dialogTexts().contains("短信验证码错误") })
        type(register, R.id.textAccount, phone)
        tap(register, R.id.buttonRegister)
        // The number registered earlier gives the register-failed prompt, and nothing is started.
        assertTrue(await { dialogTexts().contains(app.getString(R.string.register_failed)) })
        assertNull(shadowOf(register).peekNextStartedActivity())
    }

    /** Starts the app as Android does. */
    private fun splash(): SplashActivity {
        // Reads server so it is set up before the splash sends its first request.
        server
        // The storage permissions are granted before the splash starts.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        return Robolectric.buildActivity(SplashActivity::class.java).setup().get()
    }

    /**
     * Login through the splash, the privacy terms agreed on an earlier run; with [register], a first
     * run through the guide (the register action).
     */
    private fun openLogin(register: Boolean = false): LoginActivity {
        // The first-run flag is cleared, so the splash skips the privacy popup; firstIn decides
        // whether the guide comes next.
        SettingsCache.setFirst(false)
        SettingsCache.firstIn = register
        val splash = splash()
        // The splash moves on only after its own requests, so the wait is long.
        assertTrue(await { shadowOf(splash).peekNextStartedActivity() != null })
        var intent = shadowOf(splash).nextStartedActivity
        if (register) {
            val guide = Robolectric.buildActivity(WelcomeActivity::class.java, intent).setup().get()
            tap(guide, R.id.tvexperienceNow)
            // The guide's button yields the intent that opens LoginActivity with the register
            // action.
            intent = shadowOf(guide).nextStartedActivity
        }
        assertEquals(LoginActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
    }

    /** Waits for requests to the server stand-in, generously: the machine may be busy. */
    private fun await(done: () -> Boolean) = settle(10_000, done)

    /**
     * The destination id of the NavController in LoginActivity's container.
     */
    private fun destination(activity: Activity) = Navigation.findNavController(activity, R.id.container).currentDestination?.id

    /**
     * Reads the text from the custom PasswordEditText; type writes it through the same view.
     */
    private fun field(activity: Activity, id: Int) = activity.findViewById<PasswordEditText>(id).getEditTextVaule()

    private fun type(activity: Activity, id: Int, text: String) = activity.findViewById<PasswordEditText>(id).setEditText(text)

    /** Taps a view; the app's taps and navigations count only 500 ms (wall clock) after the last one. */
    private fun tap(activity: Activity, id: Int) = tapped { assertTrue(activity.findViewById<View>(id).performClick()) }

    private fun tapped(click: () -> Unit) {
        // Waits out what is left of 510 ms since the last tap; a tap at 1000 with the clock at
        // 1200 sleeps 310 ms. lastTap is in the companion, so the spacing holds across tests too.
        Thread.sleep(maxOf(0, lastTap + 510 - System.currentTimeMillis()))
        lastTap = System.currentTimeMillis()
        click()
        settle(200)
    }

    private fun back(activity: ComponentActivity) {
        // Goes through the dispatcher, so fragment and navigation back callbacks run as for a real
        // back press.
        activity.onBackPressedDispatcher.onBackPressed()
        settle(200)
    }

    /** The page was shown and the user opened a link on it (the shadow WebView keeps no history of its own). */
    private fun followLink(web: WebView) {
        // Two entries, the loaded page then a second page from server, give the WebView a page to
        // go back to.
        shadowOf(web).pushEntryToHistory(shadowOf(web).lastLoadedUrl)
        shadowOf(web).pushEntryToHistory(server.url + "page/second")
    }

    /** The text of the last toast (the app's toasts carry their own text view). */
    private fun toast(): String? = ShadowToast.getLatestToast()?.view?.let { texts(it).singleOrNull() }

    /**
     * The navigation button is the first ImageButton child of the toolbar; first throws if there
     * is none.
     */
    private fun clickNavigation(toolbar: Toolbar) {
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
    }

    /** Taps the link over [phrase] in [view]'s text. */
    private fun clickLink(view: TextView, phrase: String) = tapped {
        // Picks the ClickableSpan whose covered text equals the phrase and calls its onClick, as a
        // tap on that span would. first throws if no span covers exactly that text.
        val text = view.text as Spanned
        text.getSpans(0, text.length, ClickableSpan::class.java)
            .first { text.substring(text.getSpanStart(it), text.getSpanEnd(it)) == phrase }.onClick(view)
    }

    /**
     * The WebView may be nested inside the webcontent container, so find searches it depth-first.
     */
    private fun webView(activity: Activity): WebView = find(activity.findViewById(R.id.webcontent))!!

    private fun find(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
        else -> null
    }

    /**
     * 11 digits: "1391", the clock's last four milliseconds digits and a three-digit counter; at
     * ms …0042 with the counter at 7 it gives "13910042007". The counter keeps numbers made in the
     * same millisecond apart.
     */
    private fun newPhone() = "1391" + (System.currentTimeMillis() % 10_000).toString().padStart(4, '0') + "%03d".format(phones.incrementAndGet() % 1000)

    /**
     * Registers the new phone on server with the given password and returns the phone.
     */
    private fun newAccount(password: String) = newPhone().also { server.accounts[it] = ApiServer.Account(it + "0", it, password, "T$it", null) }

    companion object {
        /**
         * Companion fields are shared by every test instance, which JUnit creates one per test, so
         * tap spacing and the phone counter hold across tests.
         */
        private var lastTap = 0L
        private val phones = AtomicInteger()
    }
}
