package com.selsarex.ttfly

import android.view.View
import cn.net.shoot.sharetracesdk.AppData
import com.selsarex.ttfly.ui.activity.SplashActivity
import com.selsarex.ttfly.util.SettingsCache
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun appStartsAtSplashWithItsLayout() {
        assertTrue(RuntimeEnvironment.getApplication() is XApplication)
        val activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertNotNull(activity.findViewById<View>(R.id.fl_splash))
    }

    @Test
    fun installTraceSavesKeysOnlyFromOneBangAndNeverOverwrites() {
        val listener = XApplication.InstallListener()
        listener.onInstall(AppData("xx" + b64("a!b!c"), "c"))
        assertFalse(SettingsCache.isSaveChannel)
        listener.onInstall(AppData("xx" + b64("key1!secret1"), "c"))
        assertTrue(SettingsCache.isSaveChannel)
        listener.onInstall(AppData("xx" + b64("key2!secret2"), "c"))
        val store = com.tencent.mmkv.MMKV.mmkvWithID("selsarex")
        assertEquals("key1", store.decodeString("cache_api_key"))
        assertEquals("secret1", store.decodeString("cache_secret_key"))
    }

    private fun b64(s: String) = android.util.Base64.encodeToString(s.toByteArray(), android.util.Base64.NO_WRAP)
}
