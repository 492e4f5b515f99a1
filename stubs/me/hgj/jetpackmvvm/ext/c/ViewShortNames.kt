// Short names some callers use for JetpackMvvm's View helpers (stand-in, library not served).
package me.hgj.jetpackmvvm.ext.c

import android.view.View
import me.hgj.jetpackmvvm.ext.view.clickNoRepeat

fun View.b(interval: Long = 500, action: (view: View) -> Unit) = clickNoRepeat(interval, action)

fun View.e() {
    visibility = View.VISIBLE
}
