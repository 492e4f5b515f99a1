package com.selsarex.ttfly.util

import com.selsarex.ttfly.data.bean.UserInfo

import java.util.ArrayList

import me.hgj.jetpackmvvm.base.appContext

object MembershipChecker {
    fun syncSelectedApps() {
        try {
            val selectedApps =
                AppCache.get(appContext).getAsObject("selected_apps_list") as ArrayList<String?>?
            if (selectedApps == null || selectedApps.size <= 0) {
                // Selection is only ever switched off here, never on; a missing or empty list
                // disables it.
                ConfigStore.setAppSelectionEnabled(false)
            }
        } catch (e: Exception) {
            // A failed cast or cache read also disables selection rather than propagating.
            ConfigStore.setAppSelectionEnabled(false)
            e.printStackTrace()
        }
    }

    /**
     * Check if user's membership has expired
     * @return true if expired, false if still valid
     */
    fun hasExpired(): Boolean {
        val currentTimestamp = System.currentTimeMillis() / 1000L
        // Expiration is a seconds timestamp string; with no user, "0" makes this report expired. A
        // non-numeric value throws.
        val expiration = SettingsCache.user?.expiration ?: "0"
        return expiration.toLong() < currentTimestamp
    }

    /**
     * Check if user is certified
     * @return true if certified, false otherwise
     */
    fun isCertified(): Boolean {
        // With no user this returns false.
        return SettingsCache.user?.certification == "1"
    }

    /**
     * Check if user account is flagged as expired
     * @return true if expired, false otherwise
     */
    fun isAccountExpired(): Boolean {
        return SettingsCache.user?.isExpired == "1"
    }
}
