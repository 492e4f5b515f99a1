/*
 * Mutable holder for a set of settings flags, a destination string and vpnMode, which starts with
 * the same label as VpnModeEvent.type.
 */
package com.selsarex.ttfly.data.event

class BaseSettingEvent {
    var isAllowDialog = false
    var isBtnStatusChanged: Boolean = false
    var destination: String = ""
    var backToCN: Boolean = false
    var autoReconnecting: Boolean = true
    var isOpenSpecifyApp: Boolean = false
    var networkLocked: Boolean = false
    var hideBadge: Boolean = false
    var vpnMode: String = "自动"
}
