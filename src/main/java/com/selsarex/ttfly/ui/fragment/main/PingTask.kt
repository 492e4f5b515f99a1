/*
 * Measures latency to one IP off the main thread, logs it, then hands it to PingResultUpdate
 * through uiThread. The IntRef lets that update rescale the value in place.
 */
package com.selsarex.ttfly.ui.fragment.main

import com.blankj.utilcode.util.LogUtils
import com.selsarex.ttfly.util.LatencyProbe
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class PingTask(private val ip: String, private val fragment: HomeFragment) : (AnkoAsyncContext<HomeFragment>) -> Unit {
    private fun runPing(context: AnkoAsyncContext<HomeFragment>) {
        val delay = Ref.IntRef()
        delay.element = LatencyProbe.measureLatency(ip)
        LogUtils.d("------------ping address = $ip, delay = ${delay.element}")
        context.uiThread(PingResultUpdate(delay, fragment))
    }

    override fun invoke(p1: AnkoAsyncContext<HomeFragment>) {
        runPing(p1)
    }
}
