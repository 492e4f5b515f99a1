/*
 * Holds the app's fixed base URLs, browser package name and cache key strings in one object. The
 * debug and release server URLs reuse test_url and dialup_url, and get_ip_address points at the
 * same host as dialup_url.
 */
package com.selsarex.ttfly.data.constant

object Constant {
    const val dialup_url = "https://service.example/"

    const val test_url = "https://test.service.example/"

    const val get_ip_address = dialup_url

    const val chrome_packageName = "com.android.chrome"

    //appid
    const val WECHAT_APPID = "YOUR_WECHAT_APPID"

    /**
     * API_KEY and SECRET_KEY are var rather than const, so they can be assigned at run time.
     */
    var API_KEY = ""
    var SECRET_KEY = ""

    const val SERVER_URL_DEBUG = test_url
    const val SERVER_URL_RELEASE = dialup_url

    const val WEBSOCKET_URL_DEBUG = "wss://test.service.example:8282/"
    const val WEBSOCKET_URL_RELEASE = "wss://service.example:8282/"

    const val cache_app_list = "all_apps_list"

    //已选择的app
    const val cache_selected_app_list = "selected_apps_list"

    const val cache_product_list = "product_info_list"
    const val cache_servers_json = "servers_json"
    const val cache_recently_used_servers = "cache_recently_used_servers"

}
