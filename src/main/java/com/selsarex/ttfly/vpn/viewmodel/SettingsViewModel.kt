/*
 * Copies selected settings from the default SharedPreferences into the multi-process MMKV store
 * "SELSAREX_SETTING". The listener is added in init and removed in onCleared, so only changes made
 * while the view model lives are copied, and earlier values are not carried over. Each recognised
 * key is written under the same name with its own type: string, boolean or string set. Keys not
 * listed are ignored.
 */
package com.selsarex.ttfly.vpn.viewmodel

import android.app.Application
import android.content.SharedPreferences
import android.util.Log

import androidx.lifecycle.AndroidViewModel
import androidx.preference.PreferenceManager

import com.tencent.mmkv.MMKV

/**
 * 将 SharedPreferences 中的设置变更同步写入多进程 MMKV。
 */
class SettingsViewModel(application: Application) : AndroidViewModel(application), SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Lazy, so the MMKV instance is opened on the first recognised change, not at construction.
     */
    private val settingsStorage by lazy {
        MMKV.mmkvWithID(
            "SELSAREX_SETTING",
            MMKV.MULTI_PROCESS_MODE
        )
    }

    /**
     * Listens from creation on; onCleared stops it.
     */
    init {
        PreferenceManager.getDefaultSharedPreferences(getApplication()).registerOnSharedPreferenceChangeListener(this)
    }

    override fun onCleared() {
        PreferenceManager.getDefaultSharedPreferences(getApplication()).unregisterOnSharedPreferenceChangeListener(this)
        Log.i("com.selsarex.ttfly", "Settings ViewModel is cleared")
        super.onCleared()
    }

    /**
     * The key can be null, for example when the preferences are cleared. A null key matches no
     * branch, so nothing is written.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        Log.d("com.selsarex.ttfly", "Observe settings changed: $key")
        // Each branch reads the current value with a fallback, and that fallback is what gets
        // written when the key has been removed. For example, removing pref_sniffing_enabled
        // writes true, removing pref_forward_ipv6 writes false, and pref_per_app_proxy_set falls
        // back to an empty set.
        when (key) {
            "pref_mode" -> settingsStorage?.encode(key,
                sharedPreferences.getString(key, ""))
            "pref_sniffing_enabled" -> settingsStorage?.encode(key,
                sharedPreferences.getBoolean(key, true))
            "pref_local_dns_enabled" -> settingsStorage?.encode(key,
                sharedPreferences.getBoolean(key, false))
            "pref_routing_domain_strategy" -> settingsStorage?.encode(key,
                sharedPreferences.getString(key, ""))
            "pref_routing_mode" -> settingsStorage?.encode(key,
                sharedPreferences.getString(key, ""))
            "pref_v2ray_routing_agent" -> settingsStorage?.encode(key,
                sharedPreferences.getString(key, ""))
            "pref_v2ray_routing_blocked" -> settingsStorage?.encode(key,
                sharedPreferences.getString(key, ""))
            "pref_v2ray_routing_direct" -> settingsStorage?.encode(key,
                sharedPreferences.getString(key, ""))
            "pref_remote_dns" -> settingsStorage?.encode(key,
                sharedPreferences.getString(key, ""))
            "pref_domestic_dns" -> settingsStorage?.encode(key,
                sharedPreferences.getString(key, ""))
            "pref_vpn_dns" -> settingsStorage?.encode(key,
                sharedPreferences.getString(key, ""))
            "pref_proxy_sharing_enabled" -> settingsStorage?.encode(key,
                sharedPreferences.getBoolean(key, false))
            "pref_forward_ipv6" -> settingsStorage?.encode(key,
                sharedPreferences.getBoolean(key, false))
            "pref_bypass_apps" -> settingsStorage?.encode(key,
                sharedPreferences.getBoolean(key, false))
            "pref_fake_dns_enabled" -> settingsStorage?.encode(key,
                sharedPreferences.getBoolean(key, false))
            "pref_speed_enabled" -> settingsStorage?.encode(key,
                sharedPreferences.getBoolean(key, false))
            "pref_per_app_proxy_set" -> settingsStorage?.encode(key,
                sharedPreferences.getStringSet(key, emptySet()))
            "pref_per_app_proxy" -> settingsStorage?.encode(key,
                sharedPreferences.getBoolean(key, false))
        }
    }
}
