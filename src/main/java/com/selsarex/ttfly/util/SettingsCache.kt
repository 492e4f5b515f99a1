/*
 * Wraps MMKV key-value storage for app settings, login state, credentials and cached server, game
 * and version data. Each accessor looks up the MMKV instance by id on every call and reads or
 * writes one key, so values persist across launches with no in-memory copy, except secretKey and
 * apiKey, which are held in Constant fields. Objects are stored as Gson JSON strings, and lists
 * are decoded with GsonUtils list types. Writing user also updates login, and logout clears user,
 * lines info, favorites, network cookies and AppCache together.
 */
package com.selsarex.ttfly.util

import android.text.TextUtils
import com.blankj.utilcode.util.GsonUtils
import com.google.gson.Gson
import com.tencent.mmkv.MMKV
import com.selsarex.ttfly.data.bean.BaseInfoResponse
import com.selsarex.ttfly.data.bean.GameListResponse
import com.selsarex.ttfly.data.bean.GameResponse
import com.selsarex.ttfly.data.bean.ServersListResponse
import com.selsarex.ttfly.data.bean.ServersSonResponse
import com.selsarex.ttfly.data.bean.UserInfo
import com.selsarex.ttfly.data.bean.VersionInfoResponse
import com.selsarex.ttfly.data.constant.Constant
import com.selsarex.ttfly.network.NetworkApi
import me.hgj.jetpackmvvm.base.appContext

/**
 * Every value here lives in the "selsarex" MMKV instance except linesInfo, which goes to the
 * separate "cache" instance, so clearing one store leaves the other intact.
 */
object SettingsCache {
    /**
     * 是否是第一次启动
     */
    val first: Boolean
        get() = MMKV.mmkvWithID("selsarex").decodeBool("first", true)

    /**
     * Returns MMKV's result for the write; the getter reads the same key and gives true until
     * false is stored.
     */
    fun setFirst(first: Boolean): Boolean {
        return MMKV.mmkvWithID("selsarex").encode("first", first)
    }

    /**
     * VPN 模式，默认“自动”
     */
    val vpnMode: String
        get() = MMKV.mmkvWithID("selsarex").decodeString("vpnMode", "自动")

    /**
     * Any string is accepted; the getter falls back to 自动 only while no mode has been stored.
     */
    fun setVpnMode(mode: String): Boolean {
        return MMKV.mmkvWithID("selsarex").encode("vpnMode", mode)
    }

    /**
     * 是否第一次打开
     */
    var firstIn: Boolean
        get() = MMKV.mmkvWithID("selsarex").decodeBool("first_in", true)
        set(first) {
            // Stored under first_in, a key separate from first, so the two flags change
            // independently.
            MMKV.mmkvWithID("selsarex").encode("first_in", first)
        }

    /**
     * 是否允许评论
     */
    val allowedDiscuss: Boolean
        get() = MMKV.mmkvWithID("selsarex").decodeBool("allowed_discuss", true)

    fun setAllowedDiscuss(allowedDiscuss: Boolean): Boolean {
        return MMKV.mmkvWithID("selsarex").encode("allowed_discuss", allowedDiscuss)
    }

    /**
     * 是否需要自动切换节点
     */
    val autoReconnecting: Boolean
        get() = MMKV.mmkvWithID("selsarex").decodeBool("auto_reconnecting", true)

    fun setAutoReconnecting(autoReconnecting: Boolean): Boolean {
        return MMKV.mmkvWithID("selsarex").encode("auto_reconnecting", autoReconnecting)
    }

    /**
     * 是否开启网络锁
     */
    val networkLock: Boolean
        get() = MMKV.mmkvWithID("selsarex").decodeBool("network_lock", false)

    fun setNetworkLock(networkLock: Boolean): Boolean {
        return MMKV.mmkvWithID("selsarex").encode("network_lock", networkLock)
    }

    /**
     * 是否开启网络检测
     */
    val networkDetect: Boolean
        get() = MMKV.mmkvWithID("selsarex").decodeBool("network_detect", false)

    fun setNetworkDetect(networkDetect: Boolean): Boolean {
        return MMKV.mmkvWithID("selsarex").encode("network_detect", networkDetect)
    }

    /**
     * 是否已经注册
     */
    var registered: Boolean
        get() = MMKV.mmkvWithID("selsarex").decodeBool("registered", false)
        set(registered) {
            MMKV.mmkvWithID("selsarex").encode("registered", registered)
        }

    /**
     * 红点展示
     */
    var showRedCircle: Boolean
        get() = MMKV.mmkvWithID("selsarex").decodeBool("showRedCircle", true)
        set(showRedCircle) {
            MMKV.mmkvWithID("selsarex").encode("showRedCircle", showRedCircle)
        }

    /**
     * 切换通道
     * true 是重新启动app，false是不重启
     */
    var isRelaunch: Boolean
        get() = MMKV.mmkvWithID("selsarex").decodeBool("is_relaunch", false)
        set(relaunch) {
            MMKV.mmkvWithID("selsarex").encode("is_relaunch", relaunch)
        }

    /**
     * 是否保存通道
     */
    var isSaveChannel: Boolean
        get() = MMKV.mmkvWithID("selsarex").decodeBool("is_save_channel", false)
        set(isSaveChannel) {
            MMKV.mmkvWithID("selsarex").encode("is_save_channel", isSaveChannel)
        }

    /**
     * 已连接的 nid
     */
    val vpnConnectedNid: String
        get() = MMKV.mmkvWithID("selsarex").decodeString("vpn_connected_nid", "")

    /**
     * The getter returns an empty string until a nid is stored here.
     */
    fun setVpnConnectedNid(nid: String): Boolean {
        return MMKV.mmkvWithID("selsarex").encode("vpn_connected_nid", nid)
    }

    /**
     * 用户信息，写入时同时更新登录状态
     */
    var user: UserInfo?
        get() {
            val result: String? =
                MMKV.mmkvWithID("selsarex").decodeString("user")
            // An empty string is what the setter writes for null, so both a missing key and a
            // cleared user read back as null.
            return if (TextUtils.isEmpty(result)) {
                null
            } else Gson().fromJson(result, UserInfo::class.java)
        }
        set(info) {
            val mmkv = MMKV.mmkvWithID("selsarex")
            // login is kept in step with user: null clears it, and any UserInfo sets it.
            if (null == info) {
                mmkv.encode("user", "")
                login = false
            } else {
                mmkv.encode("user", Gson().toJson(info))
                login = true
            }
        }

    fun clearFavorites(){
        // Removes the key outright; no other accessor in this object reads favorites_servers.
        MMKV.mmkvWithID("selsarex").remove("favorites_servers")
    }

    /**
     * 线路信息
     */
    fun setLinesInfo(result: ServersSonResponse?) {
        val mmkv = MMKV.mmkvWithID("cache")
        if (null == result) {
            // Null stores an empty string rather than removing the key.
            mmkv.encode("linesInfo", "")
        } else {
            mmkv.encode("linesInfo", Gson().toJson(result))
        }
    }


    /**
     * 选择的线路列表
     */
    val selectServersList: ArrayList<ServersSonResponse>
        get() {
            val result: String? =
                MMKV.mmkvWithID("selsarex").decodeString("select_servers_list")
            // A missing or empty value yields a new empty list rather than null.
            return if (!TextUtils.isEmpty(result)) {
                GsonUtils.fromJson<ArrayList<ServersSonResponse>>(
                    result, GsonUtils.getListType(
                        ServersSonResponse::class.java
                    )
                )
            } else ArrayList()
        }

    /**
     * Takes raw JSON, which must be an array of ServersSonResponse objects for the getter to parse
     * it.
     */
    fun setSelectServersList(serversJson: String) {
        MMKV.mmkvWithID("selsarex").encode("select_servers_list", serversJson)
    }

    /**
     * 清空选择的线路缓存
     */
    fun clearSelectServersList() {
        MMKV.mmkvWithID("selsarex").remove("select_servers_list")
    }

    val serverJsonVersion: String
        get() = MMKV.mmkvWithID("selsarex").decodeString("serverJson_version", "0")

    /**
     * The getter reads 0 until a version is stored here.
     */
    fun setServerJsonVersion(serverJsonVersion: String?): Boolean {
        return MMKV.mmkvWithID("selsarex").encode("serverJson_version", serverJsonVersion)
    }

    /**
     * 缓存的线路列表
     */
    val serversList: ArrayList<ServersListResponse>
        get() {
            val result: String? =
                MMKV.mmkvWithID("selsarex").decodeString("cache_servers_json")
            return if (!android.text.TextUtils.isEmpty(result)) {
                GsonUtils.fromJson<ArrayList<ServersListResponse>>(
                    result, GsonUtils.getListType(
                        ServersListResponse::class.java
                    )
                )
            } else ArrayList()
        }

    /**
     * Stores raw JSON; the serversList getter expects an array of ServersListResponse objects.
     */
    fun setServersJson(result: String) {
        MMKV.mmkvWithID("selsarex").encode("cache_servers_json", result)
    }

    /**
     * 清空线路缓存
     */
    fun clearServersJson() {
        MMKV.mmkvWithID("selsarex").remove("cache_servers_json")
    }

    /**
     * The cached game list (a JSON array)
     */
    val cacheGameList: ArrayList<GameListResponse>
        get() = GsonUtils.fromJson(
            MMKV.mmkvWithID("selsarex").decodeString("cache_game_list", "[]"),
            GsonUtils.getListType(GameListResponse::class.java)
        )

    /**
     * The getter defaults to [] so an absent key parses to an empty list; the JSON passed here
     * should likewise be an array of GameListResponse.
     */
    fun saveGameList(json: String) {
        MMKV.mmkvWithID("selsarex").encode("cache_game_list", json)
    }

    fun clearGameList() {
        MMKV.mmkvWithID("selsarex").remove("cache_game_list")
    }

    /**
     * The game chosen last
     */
    fun saveCurrentGame(game: GameResponse) {
        // Written under current_game; no getter in this object reads it back.
        MMKV.mmkvWithID("selsarex").encode("current_game", Gson().toJson(game))
    }

    /**
     *  版本更新信息
     */
    var versionInfo: VersionInfoResponse?
        get() {
            // Gson returns null for a null string, so a missing key gives null; setting null
            // stores the JSON text null, which also reads back as null.
            return Gson().fromJson(
                MMKV.mmkvWithID("selsarex").decodeString("versionInfo"),
                VersionInfoResponse::class.java
            )
        }
        set(versionInfo) {
            MMKV.mmkvWithID("selsarex").encode(
                "versionInfo",
                Gson().toJson(versionInfo)
            )
        }

    /**
     * 保存用户登录状态
     */
    var login: Boolean
        get() = MMKV.mmkvWithID("selsarex").decodeBool("login", false)
        set(login) {
            MMKV.mmkvWithID("selsarex").encode("login", login)
        }
    /**
     * 基础配置
     */
    var baseInfo: BaseInfoResponse?
        get() {
            // Reads null when the key is absent, for example after clearBaseInfo removes it.
            return Gson().fromJson(
                MMKV.mmkvWithID("selsarex").decodeString("baseInfo"),
                BaseInfoResponse::class.java
            )
        }
        set(baseInfo) {
            MMKV.mmkvWithID("selsarex").encode("baseInfo", Gson().toJson(baseInfo))
        }

    fun clearBaseInfo() {
        MMKV.mmkvWithID("selsarex").removeValueForKey("baseInfo")
    }

    // 用户名
    val userName: String
        get() = MMKV.mmkvWithID("selsarex").decodeString("cache_user_name", "")

    /**
     * Stored as given under cache_user_name, with no encoding in this call; the getter defaults to
     * an empty string.
     */
    fun setUserName(user_name: String): Boolean {
        return MMKV.mmkvWithID("selsarex").encode("cache_user_name", user_name)
    }
    // 密码
    val password: String
        get() = MMKV.mmkvWithID("selsarex").decodeString("cache_password", "")

    /**
     * Stored the same way as the user name, under cache_password.
     */
    fun setPassword(password: String): Boolean {
        return MMKV.mmkvWithID("selsarex").encode("cache_password", password)
    }
    // 私钥
    val secretKey: String
        get() {
            // Loads from MMKV only while Constant.SECRET_KEY is empty; after that the field is
            // returned as is, so later setSecretKey writes are not seen by this getter until that
            // field is emptied again.
            if ("" == Constant.SECRET_KEY) {
                Constant.SECRET_KEY =
                    MMKV.mmkvWithID("selsarex").decodeString("cache_secret_key", "YOUR_SECRET_KEY")
            }
            return Constant.SECRET_KEY
        }

    fun setSecretKey(secretKey: String): Boolean {
        return MMKV.mmkvWithID("selsarex").encode("cache_secret_key", secretKey)
    }
    // apikey
    val apiKey: String
        get() {
            // Same caching as secretKey, using Constant.API_KEY and cache_api_key.
            if ("" == Constant.API_KEY) {
                Constant.API_KEY =
                    MMKV.mmkvWithID("selsarex").decodeString("cache_api_key", "YOUR_API_KEY")
            }
            return Constant.API_KEY
        }

    fun setApiKey(keyApi: String): Boolean {
        return MMKV.mmkvWithID("selsarex").encode("cache_api_key", keyApi)
    }
    // servers_sum
    var serversSum: Int
        get() = MMKV.mmkvWithID("selsarex").decodeInt("cache_servers_sum", 0)
        set(serversSum) {
            // The getter returns 0 while nothing is stored.
            MMKV.mmkvWithID("selsarex").encode("cache_servers_sum", serversSum)
        }

    /**
     * Setting user to null also resets login through its setter; the following calls clear lines
     * info in the cache store, favorites, NetworkApi's cookies and AppCache, while credentials,
     * keys and server caches stay.
     */
    fun logout() {
        user = null
        setLinesInfo(null)
        clearFavorites()
        NetworkApi.INSTANCE.cookieJar.clear()
        AppCache.get(appContext).clear()
    }
}
