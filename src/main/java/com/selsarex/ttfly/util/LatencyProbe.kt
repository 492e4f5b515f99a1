/*
 * Pings a host with a timeout of 2000 and returns the latency as an Int, or 999 when the host is
 * unreachable.
 */
package com.selsarex.ttfly.util

import lib.network.ping.Pinger

object LatencyProbe {
    fun measureLatency(host: String?): Int {
        val response = Pinger.forHost(host).setTimeout(2000).execute()
        if (response.isReachable()) {
            return response.latency().toInt()
        }
        return 999
    }
}
