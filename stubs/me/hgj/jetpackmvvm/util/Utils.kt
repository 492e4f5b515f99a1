// Stand-in for JetpackMvvm's LogUtils and UrlEncoderUtils (library not served), under the short
// names b_2 and c_2 that the callers use.
package me.hgj.jetpackmvvm.util

import android.util.Log
import me.hgj.jetpackmvvm.ext.util.jetpackMvvmLog

object b_2 {
    fun a(message: String) {
        if (jetpackMvvmLog) Log.d("JetpackMvvm", message)
    }
}

object c_2 {
    /** True when the text holds a %XX escape, i.e. it is already URL-encoded. */
    fun a(str: String): Boolean = Regex("%[0-9a-fA-F]{2}").containsMatchIn(str)
}
