package com.selsarex.ttfly

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import apiserver.ApiServer
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The API server stand-in, started once per test sandbox; the app is pointed at it by a setting. */
val server: ApiServer by lazy { ApiServer().start().also { System.setProperty("ttfly.api_url", it.url) } }

/** Runs the main looper (and its delayed tasks) while background requests finish, until [done] holds. */
fun settle(millis: Long = 3000, done: () -> Boolean = { false }): Boolean {
    val end = System.currentTimeMillis() + millis
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        if (done()) return true
        Thread.sleep(15)
    }
    return false
}

fun shownDialogs(): List<Dialog> = ShadowDialog.getShownDialogs().filter { it.isShowing }

/** Every text a visible TextView shows under [root]. */
fun texts(root: View): List<String> = when {
    root.visibility != View.VISIBLE -> emptyList()
    root is TextView -> listOf(root.text.toString()).filter { it.isNotBlank() }
    root is ViewGroup -> (0 until root.childCount).flatMap { texts(root.getChildAt(it)) }
    else -> emptyList()
}

fun dialogTexts(): List<String> = shownDialogs().flatMap { texts(it.window!!.decorView) }
