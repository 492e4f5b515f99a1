package com.selsarex.ttfly.network

import com.selsarex.ttfly.data.constant.Constant

/**
 * Requests go to the release host held in Constant.dialup_url, unless the system property
 * "ttfly.api_url" names another base URL (the server stand-in on this machine).
 */
val apiService: ApiService by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
    NetworkApi.INSTANCE.a(
        ApiService::class.java,
        System.getProperty("ttfly.api_url", Constant.dialup_url)
    )
}

/**
 * Same API interface, but its base URL is get_ip_address.
 */
val apiIpService: ApiService by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
    NetworkApi.INSTANCE.a(
        ApiService::class.java,
        Constant.get_ip_address
    )
}
