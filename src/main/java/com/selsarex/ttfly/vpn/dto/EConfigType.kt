package com.selsarex.ttfly.vpn.dto

/**
 * Kinds of server config; CUSTOM carries a full v2ray config.
 */
enum class EConfigType {
    /**
     * This is the only value, so every ServerConfig's configType is CUSTOM.
     */
    CUSTOM
}
