package com.selsarex.ttfly.vpn.dto

/**
 * 通道可运行的服务器：类型、备注名和完整的 v2ray 配置
 */
data class ServerConfig(
    val configType: EConfigType,
    var remarks: String = "",
    var fullConfig: V2rayConfig? = null
) {
    companion object {
        fun create(configType: EConfigType): ServerConfig = ServerConfig(configType)
    }
}
