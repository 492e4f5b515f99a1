/*
 * Reacts to a failed IP-lines request by choosing a prompt on the HomeFragment from the error
 * code. Codes -4 and -27 each get their own prompt. Any other code shows the error's message in a
 * single-button dialog.
 */
package com.selsarex.ttfly.ui.fragment.main

import com.selsarex.ttfly.app.ext.showMessageSingleBtn
import me.hgj.jetpackmvvm.network.AppException

internal class IpLinesErrorHandler(private val fragment: HomeFragment) : (AppException) -> Unit {
    private fun onIpLinesError(error: AppException) {
        when (error.errCode) {
            -4 -> {
                fragment.showExpiredPromptFor()
            }
            -27 -> {
                fragment.showVerifyPromptFor()
            }
            else -> {
                fragment.showMessageSingleBtn(
                    message = error.errorMsg
                )
            }
        }
    }

    override fun invoke(p1: AppException) {
        onIpLinesError(p1)
    }
}
