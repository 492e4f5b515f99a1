/*
 * Runs the app's start-up work once per process and keeps the Application in a static field. It
 * asks the install-trace service for install parameters, and the listener stores a key pair from
 * them in SettingsCache at most once. It compares a stored version number to decide whether this
 * is a first run. It then sets up MMKV with a ReLinker-based loader, LoadSir state pages, Bugly
 * crash reporting and a global RxJava error handler.
 */
package com.selsarex.ttfly

import android.os.Process
import android.util.Base64
import android.util.Log
import androidx.preference.PreferenceManager
import cn.net.shoot.sharetracesdk.AppData
import cn.net.shoot.sharetracesdk.ShareTrace
import cn.net.shoot.sharetracesdk.ShareTraceInstallListener
import com.blankj.utilcode.util.ToastUtils
import com.getkeepsafe.relinker.ReLinker
import com.kingja.loadsir.callback.SuccessCallback
import com.kingja.loadsir.core.LoadSir
import com.tencent.bugly.Bugly
import com.tencent.bugly.crashreport.CrashReport
import com.tencent.mmkv.MMKV
import com.selsarex.ttfly.app.ext.readProcessName
import com.selsarex.ttfly.app.loadCallBack.EmptyCallback
import com.selsarex.ttfly.app.loadCallBack.ErrorCallback
import com.selsarex.ttfly.app.loadCallBack.LoadingCallback
import com.selsarex.ttfly.util.ConfigManager
import com.selsarex.ttfly.util.SettingsCache
import io.reactivex.exceptions.UndeliverableException
import io.reactivex.plugins.RxJavaPlugins
import me.hgj.jetpackmvvm.base.BaseApp
import me.hgj.jetpackmvvm.ext.util.jetpackMvvmLog

class XApplication : BaseApp() {
    companion object {
        const val PREF_LAST_VERSION = "pref_last_version"
        /**
         * Assigned at the start of onCreate, so reading it before the Application is created
         * throws UninitializedPropertyAccessException.
         */
        lateinit var instance: XApplication

        private fun loadNativeLibrary(app: XApplication, libraryName: String) {
            ReLinker.loadLibrary(app, libraryName)
        }

        /**
         * Undeliverable errors are dropped silently, and other errors are logged only when they
         * carry a message, so nothing is rethrown from the global handler.
         */
        private fun logRxError(throwable: Throwable) {
            if (throwable is UndeliverableException) return
            if (throwable.message != null)
                Log.w("APP", throwable.message.toString())
        }
    }

    /**
     * Set once in onCreate and read-only elsewhere, so it describes this process's launch only.
     */
    var firstRun: Boolean = false
        private set

    fun getInstallParams() {
        ShareTrace.getInstallTrace(InstallListener())
    }

    class InstallListener : ShareTraceInstallListener {
        /**
         * The listener runs asynchronously after getInstallParams, and once
         * SettingsCache.isSaveChannel is set, later callbacks store nothing.
         */
        override fun onInstall(data: AppData) {
            if (data.paramsData == null)
                return
            if (data.paramsData.length < 3)
                return
            // The first two characters are dropped and only the rest is Base64-decoded, which is
            // why inputs shorter than three characters were rejected above.
            val str = data.paramsData?.substring(2)
            val appData = String(Base64.decode(str, Base64.DEFAULT)) //得到自定义渠道参数字符串
            ToastUtils.showShort("appData=" + appData + ",channel=" + data.channel)
            // The parameters hold the key pair, which stays out of the device log
            Log.i(XApplication::class.java.simpleName, "channel=${data.channel}")

            if (SettingsCache.isSaveChannel)
                return

            // Keys are stored only when the text splits into exactly two parts. For example, "a!b"
            // stores "a" and "b", while "a!b!c" or "ab" stores nothing and leaves isSaveChannel
            // false.
            if (appData.split("!").size == 2) {
                SettingsCache.setApiKey(appData.split("!")[0])
                SettingsCache.setSecretKey(appData.split("!")[1])
                SettingsCache.isSaveChannel = true
            }

        }

        override fun onError(code: Int, msg: String) {
            Log.e(XApplication::class.java.simpleName, "Get install trace info error. code=$code,msg=$msg")
        }

    }

    override fun onCreate() {
        super.onCreate()
        instance = this

        // ShareTrace must be initialised before getInstallParams() asks it for the install trace.
        ShareTrace.init(this)
        getInstallParams()


        //初始化配置
        ConfigManager.getInstance().init()

        val pref = PreferenceManager.getDefaultSharedPreferences(this)
        val lastVersion = pref.getInt(PREF_LAST_VERSION, 0)
        // A fresh install reads the default 0, which differs from 1211, so firstRun is true and
        // 1211 is saved; the next launch reads 1211 and gets false.
        firstRun = lastVersion != 1211
        if (firstRun)
            pref.edit().putInt(PREF_LAST_VERSION, 1211).apply()


        // 替换腾讯MMKV加载库
        MMKV.initialize(filesDir.absolutePath + "/mmkv"){
            // MMKV hands each native library name to this loader, so loading goes through ReLinker
            // rather than a plain System.loadLibrary.
            loadNativeLibrary(this, it)
        }


        // 设置 LoadSir
        LoadSir.beginBuilder()
            .addCallback(LoadingCallback()) // 加载
            .addCallback(ErrorCallback())// 错误
            .addCallback(EmptyCallback()) // 空
            .setDefaultCallback(SuccessCallback::class.java) // 设置默认加载状态页
            .commit()

        // 获取当前包名
        val context = applicationContext
        val packageName = context.packageName
        // 获取当前进程名
        val processName = readProcessName(Process.myPid())
        // 设置是否为上报进程
        val strategy = CrashReport.UserStrategy(context)
        // Only the main process, whose name equals the package name, uploads crash reports; if the
        // name cannot be read, the process is treated as the uploader.
        strategy.setUploadProcess(processName == null || processName == packageName)
        // 初始化Bugly
        Bugly.init(context, "YOUR_BUGLY_APP_ID", false, strategy)

        // 配置 JetpackMvvm 工具
        jetpackMvvmLog = false

        // 设置 RxJava 错误处理器
        RxJavaPlugins.setErrorHandler { logRxError(it) }

    }
}
