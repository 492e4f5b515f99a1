package com.selsarex.ttfly.vpn.util

import com.google.gson.Gson
import com.selsarex.ttfly.vpn.dto.ServerConfig
import com.tencent.mmkv.MMKV

/**
 * Stored servers: the guid list under "SELSAREX_MAIN"/"SELSAREX_ANG_CONFIGS" (written by
 * MainViewModel), each config by guid in "SELSAREX_SERVER_CONFIG".
 */
object MmkvManager {
    /**
     * MULTI_PROCESS_MODE lets other processes of the app read and write the same store.
     */
    private fun mainStorage() = MMKV.mmkvWithID("SELSAREX_MAIN", MMKV.MULTI_PROCESS_MODE)

    private fun serverStorage() = MMKV.mmkvWithID("SELSAREX_SERVER_CONFIG", MMKV.MULTI_PROCESS_MODE)

    /** The stored server guids; empty when none is stored. */
    fun decodeServerList(): MutableList<String> {
        val json = mainStorage().decodeString("SELSAREX_ANG_CONFIGS")
        // A missing or blank value gives an empty mutable list, never null.
        return if (json.isNullOrBlank()) mutableListOf() else Gson().fromJson(json, Array<String>::class.java).toMutableList()
    }

    /** Stores the config under its guid and returns the guid. */
    fun encodeServerConfig(guid: String, config: ServerConfig): String {
        serverStorage().encode(guid, Gson().toJson(config))
        return guid
    }

    fun removeServer(guid: String) {
        // Removes only the config. The guid stays in the list under SELSAREX_ANG_CONFIGS.
        serverStorage().remove(guid)
    }
}
