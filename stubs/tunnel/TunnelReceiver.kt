// Stand-in for the VPN tunnel (Android's VpnService with a V2Ray core, a device that is not
// rebuilt here). Declared in the manifest for the app's service action, it answers each service
// broadcast (BroadcastSender) on the activity action with the state the app reads: 31 while
// running, 12 while not. Key 1 asks for the state, 3 starts the tunnel, 4 stops it. It starts
// only from what the app stored: the selected server ("SELSAREX_MAIN"/"SELSAREX_SELECTED_SERVER")
// and its raw configuration ("SELSAREX_SERVER_RAW"), whose proxy outbound must name a line; it
// routes the apps that per-app proxy chose ("SELSAREX_SETTING"), or all apps. Its own state is
// kept in MMKV ("TUNNEL"), as a service's would outlive the screens.
package tunnel

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.selsarex.ttfly.vpn.util.BroadcastSender
import com.tencent.mmkv.MMKV

class TunnelReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.getIntExtra("key", 0)) {
            START -> state().run {
                encode("running", storedServer()?.toString())
                encode("apps", chosenApps())
            }
            STOP -> state().remove("running")
        }
        BroadcastSender.sendActivityBroadcast(context, if (running() != null) RUNNING else NOT_RUNNING, "")
    }

    companion object {
        const val START = 3
        const val STOP = 4
        const val RUNNING = 31
        const val NOT_RUNNING = 12

        private fun state() = MMKV.mmkvWithID("TUNNEL", MMKV.MULTI_PROCESS_MODE)

        /** The proxy server the tunnel runs (address, port, user id), or null while it is stopped. */
        fun running(): JsonObject? = state().decodeString("running")?.let { JsonParser.parseString(it).asJsonObject }

        /** The apps the running tunnel routes; empty means all apps. */
        fun routedApps(): Set<String> = state().decodeStringSet("apps") ?: emptySet()

        // Per-app proxy as the app's settings store holds it: off or empty means all apps
        private fun chosenApps(): Set<String> {
            val settings = MMKV.mmkvWithID("SELSAREX_SETTING", MMKV.MULTI_PROCESS_MODE)
            return if (settings.decodeBool("pref_per_app_proxy", false)) settings.decodeStringSet("pref_per_app_proxy_set") ?: emptySet() else emptySet()
        }

        private fun storedServer(): JsonObject? {
            val guid = MMKV.mmkvWithID("SELSAREX_MAIN", MMKV.MULTI_PROCESS_MODE).decodeString("SELSAREX_SELECTED_SERVER")
                ?: return null
            val raw = MMKV.mmkvWithID("SELSAREX_SERVER_RAW", MMKV.MULTI_PROCESS_MODE).decodeString(guid) ?: return null
            val outbounds = JsonParser.parseString(raw).asJsonObject.getAsJsonArray("outbounds") ?: return null
            return outbounds.map { it.asJsonObject }.firstOrNull { it["protocol"]?.asString != "freedom" }
                ?.getAsJsonObject("settings")?.getAsJsonArray("vnext")?.firstOrNull()?.asJsonObject
                ?.takeIf { it["address"]?.asString.orEmpty().isNotEmpty() && (it["port"]?.asInt ?: 0) > 0 }
        }
    }
}
