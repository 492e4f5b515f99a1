/*
 * Robolectric tests that drive SplashActivity, and the request view model behind it, against the
 * in-memory API server held by the top-level `server`. The tests cover privacy consent, storage
 * permission, the version check and update dialog, the base-info retry and routing to
 * WelcomeActivity, LoginActivity or MainActivity. Each test launches the activity and runs the
 * main looper through settle until a dialog text appears. It then taps that text through tap,
 * which waits out the click guard, and reads the started intent from the activity's shadow. The
 * server lives for the whole process, so setUp and tearDown reset its version, availability and
 * key map. No SettingsCache flag is reset here, so each test that needs a non-first run sets the
 * flags itself.
 */
package com.selsarex.ttfly

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PermissionGroupInfo
import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import com.afollestad.materialdialogs.MaterialDialog
import com.selsarex.ttfly.data.bean.BaseInfoResponse
import com.selsarex.ttfly.network.interceptor.SignatureInterceptor
import com.selsarex.ttfly.ui.activity.LoginActivity
import com.selsarex.ttfly.ui.activity.MainActivity
import com.selsarex.ttfly.ui.activity.SplashActivity
import com.selsarex.ttfly.ui.activity.WebActivity
import com.selsarex.ttfly.ui.activity.WelcomeActivity
import com.selsarex.ttfly.util.SettingsCache
import com.selsarex.ttfly.viewmodel.request.RequestBaseInfoViewModel
import me.hgj.jetpackmvvm.state.ResultState
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SplashTest {
    /**
     * A getter, so every use reads the application of the sandbox the current test runs in.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // This is the same version the server starts with. Tests that want an update prompt raise
        // it before launching.
        server.version = "1.2.2.3"
        server.available = true
        // Granted up front so the consent flow is not held up by a storage request. The refusal
        // test denies them on purpose.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    @After
    fun tearDown() {
        // Undoes what the signature test and the failure tests change. Otherwise the changed key
        // and the down server would carry into later tests through the shared server object.
        server.keys["YOUR_API_KEY"] = "YOUR_SECRET_KEY"
        server.available = true
    }

    /**
     * setup() runs the activity through create, start, resume and visible, so the splash logic has
     * begun by the time this returns.
     */
    private fun launch(): SplashActivity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

    /** Runs the splash until it starts the next screen. */
    private fun next(activity: SplashActivity): Intent {
        // nextStartedActivity pops the intent off the shadow's queue, so the one found inside
        // settle must be kept here. Asking again would give the following intent or null.
        var started: Intent? = null
        settle { started = shadowOf(activity).nextStartedActivity; started != null }
        // Throws if nothing was started within settle's default 3000 ms.
        return started!!
    }

    @Test
    fun firstRunAgreeingToPrivacyLeadsToTheGuide() {
        // No SettingsCache flag is set here, so the test expects the first-run privacy dialog,
        // whose agree button reads 同意.
        val splash = launch()
        settle { viewWithText("同意") != null }
        tap(viewWithText("同意")!!)
        assertEquals(WelcomeActivity::class.java.name, next(splash).component!!.className)
        // After routing to the guide, the splash finishes itself.
        assertTrue(splash.isFinishing)
    }

    @Test
    fun refusedConsentIsAskedAgainAndRefusedStorageStillChecksTheVersionAndRoutes() {
        val refused = launch()
        settle { viewWithText("不同意") != null }
        // Tapping the refuse button (不同意) is expected to close the splash outright.
        tap(viewWithText("不同意")!!)
        assertTrue(refused.isFinishing)

        // Denied now, so the second launch has to request the storage permissions.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // the settings prompt names the permissions' group, as a phone knows it
        shadowOf(app.packageManager).addPermissionGroupInfo(PermissionGroupInfo().apply { name = "android.permission-group.STORAGE"; labelRes = android.R.string.unknownName })
        val splash = launch()
        assertTrue(settle { viewWithText("同意") != null })
        tap(viewWithText("同意")!!)
        // Holds the request code and permission names the activity asked for. The test answers
        // with -1, PackageManager.PERMISSION_DENIED, for each one.
        val asked = shadowOf(splash).lastRequestedPermission
        splash.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { -1 })
        // denied for good: the app offers the settings page, and the user comes back without granting
        settle(300)
        // Confirming the prompt starts the settings page for a result. That request is then
        // answered with RESULT_CANCELED.
        tap(viewWithText(app.getString(R.string.dialog_confirm))!!)
        shadowOf(splash).receiveResult(shadowOf(splash).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        settle(300)
        // single() fails unless the toast view shows exactly one non-blank text.
        assertEquals(app.getString(R.string.dialog_permission_no), ShadowToast.getLatestToast()?.view?.let { texts(it).single() })
        // Even with storage refused, the flow is expected to go on to the guide.
        assertEquals(WelcomeActivity::class.java.name, next(splash).component!!.className)
    }

    @Test
    fun privacyLinkOpensTheWebPage() {
        val splash = launch()
        settle { viewWithText("同意") != null }
        // The last shown dialog is the privacy dialog. Its content text carries the clickable
        // links.
        val content = shownDialogs().last().findViewById<TextView>(R.id.tv_content)
        val spans = (content.text as Spanned).getSpans(0, content.text.length, ClickableSpan::class.java)
        // Clicking every span is expected to start one activity per link, in span order.
        spans.forEach { it.onClick(content) }
        val first = shadowOf(splash).nextStartedActivity
        val second = shadowOf(splash).nextStartedActivity
        assertEquals(WebActivity::class.java.name, first.component!!.className)
        // Compared as a set, so the order of the two links does not matter. Only the first
        // intent's target class is checked.
        assertEquals(setOf(server.url + "page/terms", server.url + "page/privacy"),
            setOf(first.getStringExtra("webUrl"), second.getStringExtra("webUrl")))
    }

    @Test
    fun newerVersionAsksToUpdateAndLaterGoesOn() {
        // Both first-run flags are off, so this launch goes past consent and the guide to the
        // version check.
        SettingsCache.setFirst(false)
        SettingsCache.firstIn = false
        server.version = "1.3.0.0"
        val splash = launch()
        assertTrue(settle { viewWithText(app.getString(R.string.text_update_latter)) != null })
        tap(viewWithText(app.getString(R.string.text_update_latter))!!)
        assertEquals(LoginActivity::class.java.name, next(splash).component!!.className)
    }

    @Test
    fun updateNowOpensTheDownloadAddress() {
        // Only setFirst is cleared here, because this test stops at the download intent and does
        // not check routing.
        SettingsCache.setFirst(false)
        server.version = "1.3.0.0"
        val splash = launch()
        assertTrue(settle { viewWithText(app.getString(R.string.text_update_now)) != null })
        tap(viewWithText(app.getString(R.string.text_update_now))!!)
        val intent = next(splash)
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The app adds a g query parameter to the server's download_url. Only its presence is
        // checked, not its value.
        assertTrue(intent.dataString!!.startsWith(server.url + "download/ttfly.apk?g="))
    }

    @Test
    fun baseInfoFailureOffersRetryThatWorksOnceTheServerAnswers() {
        SettingsCache.setFirst(false)
        SettingsCache.firstIn = false
        // While this is off, every api path answers 503 with an empty body, so the base-info
        // request fails.
        server.available = false
        val splash = launch()
        assertTrue(settle { viewWithText(app.getString(R.string.retry)) != null })
        // The server is turned back on before the tap, so the retried request succeeds.
        server.available = true
        tap(viewWithText(app.getString(R.string.retry))!!)
        assertEquals(LoginActivity::class.java.name, next(splash).component!!.className)
        assertNotNull(SettingsCache.baseInfo)
    }

    @Test
    fun aFailedVersionCheckShowsTheErrorAndGoesOn() {
        SettingsCache.setFirst(false)
        SettingsCache.firstIn = false
        // With no cached base info, the splash must fetch it first. That lets the test cut the
        // server between the base-info request and the version request.
        SettingsCache.clearBaseInfo()
        val splash = launch()
        assertTrue(settle { SettingsCache.baseInfo != null })
        server.available = false
        // The longer window gives the failed version request time to surface as an error dialog.
        assertTrue(settle(5000) { shownDialogs().isNotEmpty() })
        tap(viewWithText(app.getString(R.string.dialog_confirm))!!)
        assertEquals(LoginActivity::class.java.name, next(splash).component!!.className)
    }

    @Test
    fun progressIsShownOnTheScreenThatAsksForIt() {
        val first = Robolectric.buildActivity(WelcomeActivity::class.java).setup()
        first.get().showLoading("a")
        // The first activity is destroyed while its loading dialog is still up.
        first.pause().stop().destroy()
        val second = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        second.showLoading("b")
        // The loading dialog must be built on the screen that asked for it, not on the destroyed
        // one.
        assertSame(second, (shownDialogs().last() as MaterialDialog).windowContext)
        second.dismissLoading()
    }

    @Test
    fun routesByGuideLoginAndRelaunch() {
        SettingsCache.setFirst(false)
        SettingsCache.firstIn = false
        SettingsCache.login = true
        // A logged-in user who is past the guide is expected to land on the main screen.
        assertEquals(MainActivity::class.java.name, next(launch()).component!!.className)
        SettingsCache.isRelaunch = true
        val relaunched = launch()
        assertEquals(LoginActivity::class.java.name, next(relaunched).component!!.className)
        // The relaunch flag sends this one launch to login and is then expected to be cleared.
        assertEquals(false, SettingsCache.isRelaunch)
    }

    @Test
    fun requestsAreSignedAndAWrongSignatureIsRefusedWithTheServersError() {
        // Reading `server` starts it and sets the ttfly.api_url property before the view model
        // builds any request.
        server
        val viewModel = RequestBaseInfoViewModel()
        val results = MutableLiveData<ResultState<BaseInfoResponse>>()
        // The test's own LiveData replaces the view model's, so results can be read without an
        // observer.
        viewModel.baseInfoLiveData = results
        viewModel.requestBaseInfo(false)
        assertTrue(settle { results.value != null })
        assertTrue(results.value is ResultState.Success)
        // The app still signs with the secret it ships with. The server now checks against a
        // different one, so it answers code -1 with 签名错误, and the test expects both values to
        // reach ResultState.Error unchanged.
        server.keys["YOUR_API_KEY"] = "another secret"
        viewModel.requestBaseInfo(false)
        assertTrue(settle { results.value is ResultState.Error })
        val error = (results.value as ResultState.Error).error
        assertEquals(-1, error.errCode)
        assertEquals("签名错误", error.errorMsg)

        // a GET request is signed in its query
        server.keys["YOUR_API_KEY"] = "YOUR_SECRET_KEY"
        var sent: Request? = null
        // The second interceptor records the signed request and answers an empty 200 response
        // itself, so nothing goes out to the network.
        OkHttpClient.Builder().addInterceptor(SignatureInterceptor()).addInterceptor { chain ->
            sent = chain.request()
            Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("").body("".toResponseBody()).build()
        }.build().newCall(Request.Builder().url(server.url + "api?act=base").build()).execute()
        val url = sent!!.url
        assertEquals("YOUR_API_KEY", url.queryParameter("apikey"))
        // signOf covers every query field, apikey and act included, and leaves out ts and sign.
        // This only matches if SignatureInterceptor signs the same fields in the same way.
        assertEquals(server.signOf(url.queryParameterNames.associateWith { url.queryParameter(it)!! }, "YOUR_SECRET_KEY"), url.queryParameter("sign"))
    }
}
