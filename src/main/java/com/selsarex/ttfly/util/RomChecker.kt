/*
 * Identifies the device vendor and MIUI by reading Build.BRAND and a system property. Brand checks
 * lowercase with Locale.US so that the match does not change with the device language. A null
 * brand makes every brand check false.
 */
package com.selsarex.ttfly.util

import android.os.Build
import android.text.TextUtils
import java.util.Locale

object RomChecker {
    fun getSystemProperty(key: String, default: String): String? {
        var property = ""
        try {
            // SystemProperties is not public API, so its get(key, default) method is called
            // through reflection.
            val clz = Class.forName("android.os.SystemProperties")
            val getMethod = clz.getMethod("get", String::class.java, String::class.java)
            property = getMethod.invoke(clz, key, default) as String
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return property
    }

    /**
     * 检查MIUI版本就检查getSystemProperty("ro.miui.ui.version.name", "")的值
     */
    fun isMiui(): Boolean {
        // True when the MIUI version property is non-empty; a failed lookup counts as not MIUI.
        return !TextUtils.isEmpty(getSystemProperty("ro.miui.ui.version.name", ""))
    }

    fun isXiaomi(): Boolean {
        return "xiaomi" == Build.BRAND?.lowercase(Locale.US)
    }

    fun isVivo(): Boolean {
        return "vivo" == Build.BRAND?.lowercase(Locale.US)
    }

    fun isMeizu(): Boolean {
        return "meizu" == Build.BRAND?.lowercase(Locale.US)
    }

    fun isHuaweiOrHonor(): Boolean {
        return "huawei" == Build.BRAND?.lowercase(Locale.US) || "honor" == Build.BRAND?.lowercase(
            Locale.US
        )
    }

    fun isGoogle(): Boolean {
        return "google" == Build.BRAND?.lowercase(Locale.US)
    }

    fun isSamsung(): Boolean {
        return "samsung" == Build.BRAND?.lowercase(Locale.US)
    }

    fun isLetv(): Boolean {
        return "letv" == Build.BRAND?.lowercase(Locale.US)
    }

    fun isOnePlus(): Boolean {
        return "oneplus" == Build.BRAND?.lowercase(Locale.US)
    }

    fun isSmartisan(): Boolean {
        return "smartisan" == Build.BRAND?.lowercase(Locale.US)
    }
}
