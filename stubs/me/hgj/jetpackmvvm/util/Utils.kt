// Stand-in for JetpackMvvm's LogUtils and UrlEncoderUtils (library not served).
package me.hgj.jetpackmvvm.util

import android.util.Log
import me.hgj.jetpackmvvm.ext.util.jetpackMvvmLog

object LogUtils {
    fun debugInfo(message: String) {
        if (jetpackMvvmLog) Log.d("JetpackMvvm", message)
    }
}

object UrlEncoderUtils {
    /** True when the text holds a %XX escape, i.e. it is already URL-encoded. */
    fun hasUrlEncoded(str: String): Boolean = Regex("%[0-9a-fA-F]{2}").containsMatchIn(str)
}
