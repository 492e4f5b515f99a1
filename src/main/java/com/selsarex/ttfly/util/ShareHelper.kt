/*
 * Opens the system chooser to share plain text under a title supplied by the caller.
 */
package com.selsarex.ttfly.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build

object ShareHelper {
    fun shareText(mContext: Context, content: String?, title: String?) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_TEXT, content)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        val shareIntent = Intent.createChooser(intent, title)
        // A non-Activity context, such as the application context, needs FLAG_ACTIVITY_NEW_TASK to
        // start an activity; without the flag, startActivity throws.
        if (mContext !is Activity) {
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        mContext.startActivity(shareIntent)
    }
}
