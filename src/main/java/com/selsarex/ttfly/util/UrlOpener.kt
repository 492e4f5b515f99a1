/*
 * Opens a link with an ACTION_VIEW intent, first pinned to the package in
 * Constant.chrome_packageName; if nothing resolves, the pin is dropped so any viewer may open it.
 */
package com.selsarex.ttfly.util

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.selsarex.ttfly.data.constant.Constant

/**
 * 用浏览器打开链接，装了 Chrome 时优先用 Chrome。
 */
object UrlOpener {
    fun openUrl(activity: Activity, url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        intent.setPackage(Constant.chrome_packageName)
        if (intent.resolveActivity(activity.packageManager) == null) intent.setPackage(null)
        activity.startActivity(intent)
    }
}
