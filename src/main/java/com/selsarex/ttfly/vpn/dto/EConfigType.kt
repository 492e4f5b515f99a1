package com.selsarex.ttfly.vpn.dto

/**
 * 服务器配置类型：CUSTOM 是带完整 v2ray 配置的服务器
 */
enum class EConfigType {
    CUSTOM
}
