package com.selsarex.ttfly

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import apiserver.ApiServer
import com.blankj.utilcode.util.Utils
import java.security.Permission
import java.time.Duration
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The API server stand-in, started once per test sandbox; the app is pointed at it by a setting. */
val server: ApiServer by lazy { ApiServer().start().also { System.setProperty("ttfly.api_url", it.url) } }

/** Runs the main looper (and its delayed tasks) while background requests finish, until [done] holds. */
fun settle(millis: Long = 3000, done: () -> Boolean = { false }): Boolean {
    // Real time bounds the loop, because requests on worker threads do not follow the paused
    // looper clock.
    val end = System.currentTimeMillis() + millis
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        if (done()) return true
        // Gives worker threads time to deliver their results between rounds.
        Thread.sleep(15)
    }
    // Callers that assert on the result fail on timeout; callers that ignore it just let time
    // pass.
    return false
}

/**
 * ShadowDialog also lists dialogs already dismissed.
 */
fun shownDialogs(): List<Dialog> = ShadowDialog.getShownDialogs().filter { it.isShowing }

/** Every text a visible TextView shows under [root]. */
fun texts(root: View): List<String> = when {
    root.visibility != View.VISIBLE -> emptyList()
    root is TextView -> listOf(root.text.toString()).filter { it.isNotBlank() }
    root is ViewGroup -> (0 until root.childCount).flatMap { texts(root.getChildAt(it)) }
    else -> emptyList()
}

fun dialogTexts(): List<String> = shownDialogs().flatMap { texts(it.window!!.decorView) }

/** Taps [view] as a user would: JetpackMvvm's click guard drops taps within 500 ms of the last one. */
fun tap(view: View) {
    // 510 ms keeps each tap just past the 500 ms guard.
    Thread.sleep(510)
    view.performClick()
    settle(300)
}

/** The shown view (in a dialog or under [root]) whose text is [text]. */
fun viewWithText(text: String, root: View? = null): TextView? {
    fun find(v: View): TextView? = when {
        v.visibility != View.VISIBLE -> null
        v is TextView && v.text.toString() == text -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
        else -> null
    }
    // Newest dialog first, so text in the topmost dialog wins; root is searched only if no dialog
    // has the text.
    return shownDialogs().reversed().firstNotNullOfOrNull { find(it.window!!.decorView) } ?: root?.let { find(it) }
}

/** Runs [taps] that end in AppUtils.relaunchApp(true), whose System.exit is refused here so the test goes on. */
fun relaunching(taps: () -> Unit) {
    // utilcode keeps the application it met first (an earlier test's); a process has one
    Utils.init(RuntimeEnvironment.getApplication())
    // checkPermission is a no-op so everything except exit, including removing this manager, is
    // still allowed.
    System.setSecurityManager(object : SecurityManager() {
        override fun checkExit(status: Int) = throw SecurityException("exit $status")
        override fun checkPermission(perm: Permission) {}
    })
    try {
        taps()
    } catch (e: SecurityException) {
        // the relaunch ends the process
    } finally {
        System.setSecurityManager(null)
    }
}
