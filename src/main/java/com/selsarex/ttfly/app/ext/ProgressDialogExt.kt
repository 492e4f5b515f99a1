/*
 * Shows and hides one shared loading dialog for activities and fragments, kept in a single
 * top-level variable. The show functions build a MaterialDialog with a custom progress layout only
 * when the stored dialog belongs to another window context. When they build one, they set the
 * message, tint the indeterminate bar from ThemeColors, and then show it. Either dismiss function
 * closes whatever dialog is stored and clears it, no matter which screen opened it. The next show
 * call then builds a new dialog.
 */
package com.selsarex.ttfly.app.ext

import android.app.Activity
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.afollestad.materialdialogs.lifecycle.lifecycleOwner
import com.selsarex.ttfly.R
import com.selsarex.ttfly.util.ThemeColors

/**
 * One dialog for the whole process; whichever show call built it last owns it.
 */
private var dialog: MaterialDialog? = null

/**
 * 关闭dialog
 */
fun Activity.dismissProgress() {
    // Clearing the reference makes the next show call build a new dialog carrying the new message.
    dialog?.dismiss()
    dialog = null
}

fun Fragment.dismissProgressFragment() {
    dialog?.dismiss()
    dialog = null
}

/**
 * 显示dialog
 */
fun AppCompatActivity.showProgress(message: String) {
    // Nothing is built or shown for an activity that is finishing.
    if (!isFinishing) {
        // An existing dialog of this activity is reused, so a second call shows the first message,
        // not the new one, until dismissProgress clears it.
        if (dialog?.windowContext != this) {
            dialog = MaterialDialog(this).apply {
                // The back key can cancel the dialog, but a touch outside it cannot.
                cancelable(true)
                cancelOnTouchOutside(false)
                cornerRadius(12f)
                customView(
                    R.layout.layout_custom_progress_dialog_view
                )
                // Binds the dialog to this activity's lifecycle through the library's lifecycle
                // extension.
                lifecycleOwner(this@showProgress)

            }
            // The message and tint are set only here, on a newly built dialog.
            dialog?.getCustomView()?.let {
                it.findViewById<TextView>(R.id.loading_tips).text = message
                it.findViewById<ProgressBar>(R.id.progressBar).setIndeterminateTintList(
                    ThemeColors.getColorStateList(
                        this
                    )
                )
            }

        }
        // Runs for a reused dialog too, so it shows again with its earlier text.
        dialog?.show()
    }
}


/**
 * 显示dialog
 */
fun Fragment.showProgressFragment(message: String) {
    // A fragment that is not attached has no activity, and then nothing happens.
    val ac = activity
    ac?.let {
        if (!it.isFinishing) {
            // Reuse is checked against the host activity, so a fragment and its activity share one
            // dialog.
            if (dialog?.windowContext != it) {
                dialog = MaterialDialog(it).apply {
                    cancelable(true)
                    cancelOnTouchOutside(false)
                    cornerRadius(12f)
                    customView(
                        R.layout.layout_custom_progress_dialog_view
                    )
                    // The lifecycle owner here is the fragment, though the window belongs to its
                    // activity.
                    lifecycleOwner(this@showProgressFragment)
                }
                dialog?.getCustomView()?.let {view ->
                    view.findViewById<TextView>(R.id.loading_tips).text = message
                    view.findViewById<ProgressBar>(R.id.progressBar).setIndeterminateTintList(
                        ThemeColors.getColorStateList(
                            it
                        )
                    )
                }

            }
            dialog?.show()
        }
    }

}
