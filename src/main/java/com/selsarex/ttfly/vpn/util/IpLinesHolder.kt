/*
 * Reads and writes server-line data and configuration JSON in the MMKV instance "selsarex",
 * looking the instance up again on every call rather than holding it. The setters store strings
 * exactly as given. Only the connected-servers list is parsed back into IpLinesDetailResponse
 * objects.
 */
package com.selsarex.ttfly.vpn.util

import android.text.TextUtils

import com.blankj.utilcode.util.GsonUtils
import com.tencent.mmkv.MMKV
import com.selsarex.ttfly.data.bean.IpLinesDetailResponse

import java.util.ArrayList

object IpLinesHolder {

    /**
     * Removes only the key that setCacheServersList writes; the connected list and both config
     * JSON strings stay.
     */
    fun clearCachedServers() {
        MMKV.mmkvWithID("selsarex").apply {
            remove("cache_servers_list")
        }
    }

    fun getConnectedServers(): ArrayList<IpLinesDetailResponse> {
        return MMKV.mmkvWithID("selsarex").run {
            val serversList = decodeString("connected_servers_list")
            // A missing or empty stored string gives a new empty list, so callers never receive
            // null.
            if (!TextUtils.isEmpty(serversList)) {
                GsonUtils.fromJson(
                    serversList,
                    GsonUtils.getListType(IpLinesDetailResponse::class.java)
                ) as ArrayList<IpLinesDetailResponse>
            } else {
                arrayListOf()
            }
        }
    }

    /**
     * Falls back to an empty string when nothing has been stored under this key; the same holds
     * for getServerConfigJson.
     */
    fun getVpnConfigJson(): String {
        return MMKV.mmkvWithID("selsarex")
            .decodeString("vpn_config_json","")
    }

    fun getServerConfigJson(): String {
        return MMKV.mmkvWithID("selsarex")
            .decodeString("server_config_json","")
    }
    fun setConnectedServers(servers:String) {
        MMKV.mmkvWithID("selsarex")
            .encode("connected_servers_list",servers)
    }

    /**
     * Returns MMKV's encode result, which reports whether the write succeeded.
     */
    fun setVpnConfigJson(json: String):Boolean {
        return MMKV.mmkvWithID("selsarex")
            .encode("vpn_config_json",json)
    }
    fun setCacheServersList(serversID: String) {
        MMKV.mmkvWithID("selsarex")
            .encode("cache_servers_list",serversID)
    }
     fun setServerConfigJson(json: String):Boolean {
        return MMKV.mmkvWithID("selsarex")
            .encode("server_config_json", json)
    }
}
