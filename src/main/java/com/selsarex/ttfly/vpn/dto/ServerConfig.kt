package com.selsarex.ttfly.vpn.dto

/**
 * A server the tunnel can run: its kind, name (remarks) and full v2ray config.
 */
data class ServerConfig(
    val configType: EConfigType,
    var remarks: String = "",
    var fullConfig: V2rayConfig? = null
) {
    companion object {
        /**
         * Starts with empty remarks and a null fullConfig.
         */
        fun create(configType: EConfigType): ServerConfig = ServerConfig(configType)
    }
}
