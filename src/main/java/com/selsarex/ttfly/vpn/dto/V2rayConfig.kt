package com.selsarex.ttfly.vpn.dto

import com.google.gson.JsonElement

/**
 * The v2ray client config (JSON). Parts the app does not change are kept as read; the proxy
 * outbound's server (vnext) is where a line's address, port and key go.
 */
data class V2rayConfig(
    var log: JsonElement? = null,
    var inbounds: JsonElement? = null,
    var outbounds: ArrayList<OutboundBean> = arrayListOf(),
    var routing: JsonElement? = null
) {
    data class OutboundBean(
        var tag: String = "",
        var protocol: String = "",
        var settings: OutSettingsBean? = null
    )

    /**
     * vnext is nullable, so an outbound without a server list leaves it null. Check it before
     * reading.
     */
    data class OutSettingsBean(var vnext: ArrayList<VnextBean>? = null)

    data class VnextBean(
        var address: String = "",
        var port: Int = 0,
        var users: ArrayList<UsersBean> = arrayListOf()
    )

    /**
     * The defaults (empty id, alterId 0) stand when a field is missing from the JSON.
     */
    data class UsersBean(var id: String = "", var alterId: Int = 0)
}
