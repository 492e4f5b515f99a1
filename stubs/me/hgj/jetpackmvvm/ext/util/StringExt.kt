// Stand-in for JetpackMvvm's string and log helpers (library not served); b() is a short name
// for toHtml(), c_2.g() for the log switch.
package me.hgj.jetpackmvvm.ext.util

import android.text.Html
import android.text.Spanned

var jetpackMvvmLog = true

fun String.toHtml(flag: Int = Html.FROM_HTML_MODE_LEGACY): Spanned = Html.fromHtml(this, flag)

fun String.b(flag: Int = Html.FROM_HTML_MODE_LEGACY): Spanned = toHtml(flag)

object c_2 {
    fun g(enabled: Boolean) {
        jetpackMvvmLog = enabled
    }
}
