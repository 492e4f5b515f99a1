// Stand-in for JetpackMvvm's View click helpers (library not served): a tap is ignored when it
// comes within `interval` ms of the previous accepted one.
package me.hgj.jetpackmvvm.ext.view

import android.view.View

private var lastClickTime = 0L

fun View.clickNoRepeat(interval: Long = 500, action: (view: View) -> Unit) {
    setOnClickListener {
        val now = System.currentTimeMillis()
        if (lastClickTime == 0L || now - lastClickTime >= interval) {
            lastClickTime = now
            action(it)
        }
    }
}

fun View.clickWithDelay(interval: Long = 500, action: (view: View) -> Unit) = clickNoRepeat(interval, action)

fun View.visible() {
    visibility = View.VISIBLE
}
