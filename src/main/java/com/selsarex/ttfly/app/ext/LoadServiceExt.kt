package com.selsarex.ttfly.app.ext

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.kingja.loadsir.core.LoadService
import com.kingja.loadsir.core.LoadSir
import com.selsarex.ttfly.app.loadCallBack.EmptyCallback
import com.selsarex.ttfly.app.loadCallBack.ErrorCallback
import com.selsarex.ttfly.app.loadCallBack.LoadingCallback

/**
 * Registers the view with LoadSir's state pages; a tap on the empty or error page calls onRetry
 */
fun View.bindLoadService(onRetry: () -> Unit): LoadService<Any> = LoadSir.getDefault().register(this) { onRetry() }

/**
 * Each of these swaps the registered view for the given state page.
 */
fun LoadService<*>.showLoading() = showCallback(LoadingCallback::class.java)

fun LoadService<*>.showEmpty() = showCallback(EmptyCallback::class.java)

/**
 * Shows the error page; a non-empty message replaces its default text (the first child of layout_error)
 */
fun LoadService<*>.showError(message: String = "") {
    // The error page is shown first, so its views are in loadLayout before the message text is
    // looked up.
    showCallback(ErrorCallback::class.java)
    if (message.isNotEmpty()) ((loadLayout.getChildAt(1) as ViewGroup).getChildAt(0) as TextView).text = message
}
