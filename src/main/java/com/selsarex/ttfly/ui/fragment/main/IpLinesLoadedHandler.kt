/*
 * Handles a loaded IP-lines list. Two or more entries are cached as JSON in IpLinesHolder, and a
 * single entry clears that cache. An empty list changes nothing.
 */
package com.selsarex.ttfly.ui.fragment.main

import com.selsarex.ttfly.app.ext.toJson
import com.selsarex.ttfly.util.SettingsCache
import com.selsarex.ttfly.data.bean.IpLinesDetailResponse
import com.selsarex.ttfly.vpn.util.IpLinesHolder

internal class IpLinesLoadedHandler(private val fragment: HomeFragment) : (ArrayList<IpLinesDetailResponse>) -> Unit {
    private fun onIpLinesLoaded(data: ArrayList<IpLinesDetailResponse>) {
        if (data.size != 0 && data.size > 0) {
            if (data.size > 1) {
                IpLinesHolder.setCacheServersList(data.toJson())
            } else {
                IpLinesHolder.clearCachedServers()
            }
            // shuffled().take(1) picks one random entry from a copy, so this runs at most once.
            // The entry's id is saved as the connected server before the fragment applies its
            // config.
            data.shuffled().take(1).forEach {
                SettingsCache.setVpnConnectedNid(it.id)
                with(fragment) {
                    applyServerConfigFor(it)
                }
            }
        }
    }

    override fun invoke(p1: ArrayList<IpLinesDetailResponse>) {
        onIpLinesLoaded(p1)
    }
}
