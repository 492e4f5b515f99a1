/*
 * Checks whether Alipay or WeChat is installed and handles the battery-optimization exemption for
 * this app. Alipay is detected by asking the package manager for any activity that handles its URI
 * scheme; WeChat is detected through a new SDK handle. The battery methods need API 23. The
 * request methods open the system dialog from a Fragment, and the ForResult variant delivers the
 * outcome to that Fragment's onActivityResult under the given requestCode.
 */
package com.selsarex.ttfly.util

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.annotation.RequiresApi
import androidx.fragment.app.Fragment
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import me.hgj.jetpackmvvm.base.appContext

object PowerHelper {

    fun isAlipayInstalled(context: Context?): Boolean {
        val uri = Uri.parse("alipays://platformapi/startApp")
        val intent = Intent(Intent.ACTION_VIEW, uri)
        // A null context throws here, even though the parameter is nullable.
        val componentName = intent.resolveActivity(context!!.packageManager)
        return componentName != null // 若未安装支付宝，componentName 则为 null
    }

    fun isWechatInstalled(context: Context?): Boolean {
        // Asked of the WeChat SDK, as PayManager does before a WeChat payment.
        return WXAPIFactory.createWXAPI(context, null).isWXAppInstalled
    }
    @RequiresApi(api = Build.VERSION_CODES.M)
    fun isIgnoringBatteryOptimizations(context: Context): Boolean {
        var isIgnoring = false
        // If the power service is unavailable, the method reports false.
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager?
        if (powerManager != null) {
            isIgnoring = powerManager.isIgnoringBatteryOptimizations(context.packageName)
        }
        return isIgnoring
    }

    @SuppressLint("BatteryLife")
    @RequiresApi(api = Build.VERSION_CODES.M)
    fun requestIgnoreBatteryOptimizations(context: Fragment) {
        try {
            val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
            // The package name is taken from appContext, not from the Fragment passed in.
            intent.data = Uri.parse("package:" + appContext.getPackageName())
            context.startActivity(intent)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    @SuppressLint("BatteryLife")
    @RequiresApi(api = Build.VERSION_CODES.M)
    fun requestIgnoreBatteryOptimizationsForResult(context: Fragment, requestCode: Int) {
        try {
            val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
            intent.data = Uri.parse("package:" + appContext.getPackageName())
            context.startActivityForResult(intent, requestCode)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }
}
