// Stand-in for the ping library behind lib.network.ping (not served): times a reachability check
// of the host (an ICMP echo where the system allows it, else a TCP probe), as a ping does.
package lib.network.ping

import java.io.IOException
import java.net.InetAddress

class Pinger private constructor(private val host: String?) {
    private var timeout = 1000

    fun setTimeout(millis: Int): Pinger = apply { timeout = millis }

    fun execute(): Result {
        val start = System.nanoTime()
        val reachable = try {
            InetAddress.getByName(host).isReachable(timeout)
        } catch (e: IOException) {
            false
        }
        return Result(reachable, (System.nanoTime() - start) / 1_000_000)
    }

    class Result(private val reachable: Boolean, private val millis: Long) {
        fun isReachable(): Boolean = reachable

        fun latency(): Long = millis
    }

    companion object {
        fun forHost(host: String?): Pinger = Pinger(host)
    }
}
