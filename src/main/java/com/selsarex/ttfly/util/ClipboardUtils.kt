/*
 * Copies text to the system clipboard as plain text and reports success; any failure, including a
 * null context making the cast throw, is caught and returns false.
 */
package com.selsarex.ttfly.util

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

object ClipboardUtils {

    fun copyToClipboard(text: String?, context: Context?): Boolean {
        return try {
            val clipboard = context?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("Label", text)
            clipboard.setPrimaryClip(clip)
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }
}
