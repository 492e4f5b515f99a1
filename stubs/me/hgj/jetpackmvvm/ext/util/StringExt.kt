// Stand-in for JetpackMvvm's string and log helpers (library not served).
package me.hgj.jetpackmvvm.ext.util

import android.text.Html
import android.text.Spanned

var jetpackMvvmLog = true

fun String.toHtml(flag: Int = Html.FROM_HTML_MODE_LEGACY): Spanned = Html.fromHtml(this, flag)
