/*
 * Launches SplashActivity under Robolectric with native graphics. The test checks the application
 * class, the splash layout, the transparent status bar and the privacy dialog, then writes the
 * screen, with dialogs drawn over it, to a PNG. A second test feeds install data to
 * XApplication.InstallListener and reads the saved key pair back from the MMKV store.
 */
package com.selsarex.ttfly

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import cn.net.shoot.sharetracesdk.AppData
import com.selsarex.ttfly.ui.activity.SplashActivity
import com.selsarex.ttfly.util.SettingsCache
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog

/** The start: the launcher screen under Robolectric, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {

    @Test
    fun appStartsAtSplashAndShowsThePrivacyPopup() {
        // Reading `server` starts it, so the splash's requests have somewhere to go.
        server
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is XApplication)
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertTrue(activity.findViewById<View>(R.id.fl_splash) != null)
        assertEquals(Color.TRANSPARENT, activity.window.statusBarColor)
        // The privacy dialog comes up asynchronously, so the test waits for dialog text before
        // reading the screen.
        assertTrue(settle { dialogTexts().isNotEmpty() })
        val shown = texts(activity.window.decorView) + dialogTexts()
        println("Screen shows: " + shown.joinToString(" | "))
        assertTrue(shown.contains(app.getString(R.string.text_privacy_policy_dialog_positive_btn)))
        // The path is relative to the directory the tests run in.
        save(activity.window.decorView, File("target/start.png"))
    }

    @Test
    fun installTraceSavesKeysOnlyFromOneBangAndNeverOverwrites() {
        val listener = XApplication.InstallListener()
        // The payload is "xx" followed by Base64 of "!"-separated fields. Three fields are
        // expected not to be saved.
        listener.onInstall(AppData("xx" + b64("a!b!c"), "c"))
        assertFalse(SettingsCache.isSaveChannel)
        listener.onInstall(AppData("xx" + b64("key1!secret1"), "c"))
        assertTrue(SettingsCache.isSaveChannel)
        // A second valid pair must not replace the first one.
        listener.onInstall(AppData("xx" + b64("key2!secret2"), "c"))
        val store = com.tencent.mmkv.MMKV.mmkvWithID("selsarex")
        assertEquals("key1", store.decodeString("cache_api_key"))
        assertEquals("secret1", store.decodeString("cache_secret_key"))
        // the key pair is kept out of the device log
        assertTrue(ShadowLog.getLogs().none { it.msg.contains("secret") })
    }

    /**
     * NO_WRAP keeps the encoded text on one line, with no line breaks inside the payload.
     */
    private fun b64(s: String) = android.util.Base64.encodeToString(s.toByteArray(), android.util.Base64.NO_WRAP)

    /** The activity with the shown dialogs drawn over it, centred. */
    private fun save(root: View, file: File) {
        // Needs a laid-out view, because createBitmap throws on a zero width or height.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        root.draw(canvas)
        for (d in shownDialogs()) {
            val v = d.window!!.decorView
            canvas.save()
            // Dialog windows are not children of root, so each one is centred by translating the
            // canvas. save and restore undo that translation for the next dialog.
            canvas.translate((root.width - v.width) / 2f, (root.height - v.height) / 2f)
            v.draw(canvas)
            canvas.restore()
        }
        // PNG is lossless, so Bitmap.compress ignores the quality value.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
