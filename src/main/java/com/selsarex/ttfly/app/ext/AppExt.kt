/*
 * Extension helpers for an Android app: reading a process name from /proc, building MaterialDialog
 * confirm and notice dialogs from custom layouts, opening a web screen, hiding the soft keyboard,
 * and setting up Toolbar and RecyclerView. Every dialog helper follows the same order: configure
 * the dialog, show it, then find the TextViews in its custom view by id and bind text and click
 * handlers. Each button dismisses the dialog before it runs the caller's callback. The Toolbar and
 * RecyclerView helpers return their receiver, so calls can be chained.
 */
package com.selsarex.ttfly.app.ext

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.afollestad.materialdialogs.lifecycle.lifecycleOwner
import com.selsarex.ttfly.R
import com.selsarex.ttfly.ui.activity.WebActivity
import java.io.BufferedReader
import java.io.FileReader
import java.io.IOException
import me.hgj.jetpackmvvm.ext.view.clickNoRepeat

/**
 * Reads the first line of /proc/<pid>/cmdline. Returns null if the file cannot be opened or read.
 */
fun readProcessName(pid: Int): String? {
    var cmdReader: BufferedReader? = null
    try {
        cmdReader = BufferedReader(FileReader("/proc/$pid/cmdline"))
        var procName = cmdReader.readLine()
        if(!TextUtils.isEmpty(procName)) procName = procName.trim { it <= ' ' }
        return procName
    } catch(throwable: Throwable) {
        throwable.printStackTrace()
        return null
    } finally {
        // Close runs on both success and failure. A close error is only logged, so it never
        // replaces the value already returned.
        try {
            cmdReader?.close()
        } catch(exception: IOException) {
            exception.printStackTrace()
        }
    }
}

/**
 * 非空集合判断
 */
fun List<*>?.isListNotEmpty(): Boolean {
    // True only when the list is non-null and has at least one element.
    return !(this == null || this.isEmpty())
}

/**
 * The cancel flag controls both back-press dismissal and dismissal on a touch outside the dialog.
 * The activity is passed as lifecycle owner, so the dialog is tied to the activity's lifecycle.
 */
fun AppCompatActivity.showMessageDoubleBtn(
    message: String, title: String = "温馨提示",
    cancel: Boolean = true,
    positiveButtonText: String = "确定",
    positiveAction: () -> Unit = { },
    negativeButtonText: String = "取消", negativeAction:
    () -> Unit = { }
) {
    val dialog = MaterialDialog(this)
        .cancelable(cancel)
        .cancelOnTouchOutside(cancel)
        .lifecycleOwner(this)
        .customView(R.layout.dialog_double_btn, noVerticalPadding = true, dialogWrapContent = true)
        .maxWidth(R.dimen.dp_280)
        .cornerRadius(5f)
    dialog.debugMode(false)
    // 初始化自定义布局中的控件，进行相应操作
    dialog.show()
    // Each view comes from the layout set by customView. If that layout lacks one of these ids,
    // findViewById returns null and the cast throws.
    val positiveButton = dialog.getCustomView().findViewById(R.id.positiveButton) as TextView
    positiveButton.text = positiveButtonText
    // The dialog is dismissed first and the callback runs second, so a callback that opens another
    // dialog will not stack it on this one.
    positiveButton.clickNoRepeat {
        dialog.dismiss()
        positiveAction.invoke()
    }
    val negativeButtonTextV = dialog.getCustomView().findViewById(R.id.negativeButton) as TextView
    negativeButtonTextV.text = negativeButtonText
    negativeButtonTextV.clickNoRepeat {
        dialog.dismiss()
        negativeAction.invoke()
    }
    val contentV = dialog.getCustomView().findViewById(R.id.tv_content) as TextView
    contentV.text = message
    val titleV = dialog.getCustomView().findViewById(R.id.tv_title1) as TextView
    titleV.text = title
}

fun Fragment.showMessageDoubleBtn(
    message: String, title: String = "温馨提示",
    cancel: Boolean = true,
    positiveButtonText: String = "确定",
    positiveAction: () -> Unit = { },
    negativeButtonText: String = "取消", negativeAction:
    () -> Unit = { }
) {
    // If the fragment is detached, activity is null and nothing is shown. viewLifecycleOwner
    // throws if the fragment has no view, so this must be called between onCreateView and
    // onDestroyView.
    this.activity?.let {
        val dialog = MaterialDialog(it)
            .cancelable(cancel)
            .cancelOnTouchOutside(cancel)
            .lifecycleOwner(this.viewLifecycleOwner)
            .customView(R.layout.dialog_double_btn, noVerticalPadding = true, dialogWrapContent = true)
            .maxWidth(R.dimen.dp_280)
            .cornerRadius(5f)
        dialog.debugMode(false)
        // 初始化自定义布局中的控件，进行相应操作
        dialog.show()
        val positiveButton = dialog.getCustomView().findViewById(R.id.positiveButton) as TextView
        positiveButton.text = positiveButtonText
        positiveButton.clickNoRepeat {
            dialog.dismiss()
            positiveAction.invoke()
        }
        val negativeButtonTextV = dialog.getCustomView().findViewById(R.id.negativeButton) as TextView
        negativeButtonTextV.text = negativeButtonText
        negativeButtonTextV.clickNoRepeat {
            dialog.dismiss()
            negativeAction.invoke()
        }
        val contentV = dialog.getCustomView().findViewById(R.id.tv_content) as TextView
        contentV.text = message
        val titleV = dialog.getCustomView().findViewById(R.id.tv_title1) as TextView
        titleV.text = title
    }
}

fun AppCompatActivity.showMessageSingleBtn(
    message: String, title: String = "温馨提示",
    cancel: Boolean = true,
    positiveButtonText: String = "确定",
    positiveAction: () -> Unit = { }
) {
    val dialog = MaterialDialog(this)
        .cancelable(cancel)
        .cancelOnTouchOutside(cancel)
        .lifecycleOwner(this)
        .customView(R.layout.dialog_single_btn, noVerticalPadding = true, dialogWrapContent = true)
        .maxWidth(R.dimen.dp_280)
        .cornerRadius(5f)
    dialog.debugMode(false)
    // 初始化自定义布局中的控件，进行相应操作
    dialog.show()
    val positiveButton = dialog.getCustomView().findViewById(R.id.positiveButton) as TextView
    positiveButton.text = positiveButtonText
    positiveButton.clickNoRepeat {
        dialog.dismiss()
        positiveAction.invoke()
    }
    val contentV = dialog.getCustomView().findViewById(R.id.tv_content) as TextView
    contentV.text = message
    val titleV = dialog.getCustomView().findViewById(R.id.tv_title1) as TextView
    titleV.text = title
}

/**
 * fragment弹出提示弹窗
 * isSingle false 默认，true 隐藏标题
 * isIgnorContent false 默认，true 隐藏内容
 */
fun Fragment.showMessageSingleBtn(
    message: String = "", title: String = "温馨提示",
    cancel: Boolean = true,
    isSingle: Boolean = false,
    isIgnorContent: Boolean = false,
    positiveButtonText: String = "确定",
    positiveAction: () -> Unit = { }
) {
    this.activity?.let {
        val dialog = MaterialDialog(it)
            .cancelable(cancel)
            .cancelOnTouchOutside(cancel)
            .lifecycleOwner(this.viewLifecycleOwner)
            .customView(R.layout.dialog_single_btn, noVerticalPadding = true, dialogWrapContent = true)
            .maxWidth(R.dimen.dp_280)
            .cornerRadius(5f)
        dialog.debugMode(false)
        // 初始化自定义布局中的控件，进行相应操作
        dialog.show()
        val positiveButton = dialog.getCustomView().findViewById(R.id.positiveButton) as TextView
        positiveButton.text = positiveButtonText
        positiveButton.clickNoRepeat {
            dialog.dismiss()
            positiveAction.invoke()
        }
        val contentV = dialog.getCustomView().findViewById(R.id.tv_content) as TextView
        contentV.text = message
        // The content line is hidden when the flag is set or the message is empty. Because message
        // defaults to "", a call that passes only a title shows a dialog with a title but no
        // content.
        if (isIgnorContent || message.isEmpty()) {
            contentV.visibility = View.GONE
        }
        val titleV = dialog.getCustomView().findViewById(R.id.tv_title1) as TextView
        titleV.text = title
        // Setting isSingle to true hides the title, leaving only the content and one button.
        if (isSingle) {
            titleV.visibility = View.GONE
        }
    }
}

/**
 * 启动web activity
 */
fun startWebActivity(context: Context, title: String, url: String) {
    val intent = Intent(context, WebActivity::class.java)
    // WebActivity must read these extras under the same keys, "webUrl" and "webTitle". No new-task
    // flag is added, so the context passed in should be an Activity.
    intent.putExtra("webUrl", url)
    intent.putExtra("webTitle", title)
    context.startActivity(intent)
}

/**
 * 隐藏软键盘
 */
fun hideSoftKeyboard(activity: Activity?) {
    // The function returns without doing anything when activity is null or no view in it has
    // focus. The focused view's window token is what identifies the window whose keyboard is
    // closed.
    val view = activity?.currentFocus ?: return
    val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    // With HIDE_NOT_ALWAYS, a keyboard the user opened explicitly is left showing.
    imm.hideSoftInputFromWindow(view.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
}

/**
 * 标题栏：设置标题和返回按钮
 */
fun Toolbar.initClose(titleStr: String = "", backImg: Int = R.drawable.selector_ic_back_white, onBack: (toolbar: Toolbar) -> Unit): Toolbar {
    title = titleStr
    setNavigationIcon(backImg)
    // The click handler receives this toolbar, so one onBack lambda can serve several screens.
    setNavigationOnClickListener { onBack.invoke(this) }
    return this
}

/**
 * 标题栏：只设置标题
 */
fun Toolbar.initTitle(titleStr: String): Toolbar {
    title = titleStr
    return this
}

/**
 * 初始化 RecyclerView
 */
fun RecyclerView.initRecyclerView(layoutManger: RecyclerView.LayoutManager, bindAdapter: RecyclerView.Adapter<*>, isScroll: Boolean = true): RecyclerView {
    layoutManager = layoutManger
    // Fixed size means adapter changes are assumed not to change the list's own size, which lets
    // RecyclerView skip some layout passes. Passing isScroll = false turns off nested scrolling,
    // for a list placed inside a scrolling parent.
    setHasFixedSize(true)
    adapter = bindAdapter
    isNestedScrollingEnabled = isScroll
    return this
}
