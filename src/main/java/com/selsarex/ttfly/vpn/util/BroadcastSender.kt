/*
 * Sends broadcasts that carry an integer "key" and a string "content" extra, limited to the app's
 * own package, on one of two actions: one for the service and one for activities.
 */
package com.selsarex.ttfly.vpn.util

import android.content.Context
import android.content.Intent

object BroadcastSender {
    /**
     * Any exception from building or sending the intent is caught and printed here, so callers
     * never see a failure.
     */
    private fun sendBroadcast(context: Context, action:String,key: Int, content: String) {
        try {
            val intent = Intent()
            intent.action = action
            intent.setPackage("com.selsarex.ttfly")
            intent.putExtra("key", key)
            intent.putExtra("content", content)
            context.sendBroadcast(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun sendServiceBroadcast(ctx: Context, key: Int, content: String) {
        sendBroadcast(ctx, "com.selsarex.ttfly.action.service",key, content)
    }
    fun sendActivityBroadcast(ctx: Context, key: Int, content: String) {
        sendBroadcast(ctx,"com.selsarex.ttfly.action.activity", key, content)
    }

}
