/*
 * Decides whether the app runs on an emulator by checking four signals in turn: a missing or
 * unnamed Bluetooth adapter, no light sensor, build properties typical of emulator images, and
 * Intel or AMD named in /proc/cpuinfo. isEmulator stops at the first signal that fires, so the
 * cpuinfo process is started only when the other three pass. getDeviceId stands apart and hashes
 * ANDROID_ID, model and release into an identifier.
 */
package com.selsarex.ttfly.util

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Build
import android.provider.Settings
import android.util.Log
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.EncryptUtils
import com.selsarex.ttfly.XApplication
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.util.Locale

object EmulatorDetector {

    /**
     *     特征一
     *     蓝牙：没有蓝牙适配器或获取不到蓝牙名称时认为是模拟器
     */
    private fun lacksBluetooth(): Boolean {
        @SuppressLint("HardwareIds")
        val adapter = BluetoothAdapter.getDefaultAdapter() ?: return true
        // 蓝牙名称
        val blueName = adapter.name
        LogUtils.d("-------------蓝牙 = $blueName")

        // A null or empty adapter name counts as an emulator, the same as having no adapter.
        return blueName.isNullOrEmpty()
    }

    /**
     *     特征二
     *     传感器：没有光线传感器时认为是模拟器
     */
    private fun lacksSensor(context: Context): Boolean {
        val sensorManager = context
            .getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val sensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT)
        return sensor == null
    }

    /**
     * 特征三
     * 安卓固定配置
     */
    private fun looksLikeEmulator(): Boolean {
        // Because && binds tighter than ||, the BRAND clause needs both BRAND and DEVICE to start
        // with generic; a generic brand with a non-generic device name does not match.
        return (Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.lowercase(Locale.US).contains("vbox")
                || Build.FINGERPRINT.lowercase(Locale.US).contains("test-keys")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")
                || Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")
                || "google_sdk" == Build.PRODUCT)
    }

    /**
     *     特征四
     *     CPU 为 Intel/AMD 时认为是模拟器
     */
    private fun hasIntelOrAmdCpu(): Boolean {
        var info = readCpuInfo()
        // The checks use lowercase words because readCpuInfo lowercases its output; the empty
        // result left after an IOException gives false.
        return (info.contains("intel") || info.contains("amd"))
    }

    /**
     * 获取cpu信息
     */
    private fun readCpuInfo(): String {
        var result = ""
        try {
            val args = arrayOf("/system/bin/cat", "/proc/cpuinfo")
            val cmd = ProcessBuilder(*args)
            val process = cmd.start()
            val sb = StringBuffer()
            var readLine: String?
            val responseReader = BufferedReader(
                InputStreamReader(process.inputStream, "utf-8")
            )
            // Lines are appended with no separator, so the result is one run of text that only
            // substring checks can rely on.
            while (responseReader.readLine().also { readLine = it } != null) {
                sb.append(readLine)
            }
            responseReader.close()
            result = sb.toString().lowercase(Locale.US)
        } catch (ex: IOException) {
            ex.printStackTrace()
        }
        return result
    }

    /**
     * 获取唯一编码
     */
    @SuppressLint("HardwareIds")
    fun getDeviceId(context: Context): String {

        var androidID: String? = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        val devInfo = Build.MODEL
        val devInfo2 = Build.VERSION.RELEASE        //Android 版本
        Log.e("=---获取设备ID = ", "$androidID, $devInfo, $devInfo2")

        // If ANDROID_ID is null, Kotlin's nullable plus produces the text null followed by model
        // and release, so the hash still gets an input.
        androidID += devInfo + devInfo2

        return "android_" + EncryptUtils.encryptMD5ToString(androidID)
    }


    /**
     * 判断是否是模拟器
     */
    fun isEmulator(): Boolean {
        // XApplication.instance must be set before this is called.
        val context: Context = XApplication.instance.applicationContext

        if (lacksBluetooth()) {
            return true
        }
        if (lacksSensor(context)) {
            return true
        }
        if (looksLikeEmulator()) {
            return true
        }
        if (hasIntelOrAmdCpu()){
            return true
        }

        return false
    }

}
