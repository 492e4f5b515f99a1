/*
 * Keeps one lazily built instance; init only overwrites both key fields held in Constant, each
 * time it is called.
 */
package com.selsarex.ttfly.util

import com.selsarex.ttfly.data.constant.Constant

/**
 * 配置管理：启动时清掉内存里缓存的 apikey / secretkey，下次读取时从本地存储重新加载。
 */
class ConfigManager private constructor() {

    companion object {
        private val manager by lazy { ConfigManager() }

        @JvmStatic
        fun getInstance() = manager
    }

    fun init() {
        Constant.API_KEY = ""
        Constant.SECRET_KEY = ""
    }
}
