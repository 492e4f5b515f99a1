/*
 * Mode result holder; type starts with the same label as BaseSettingEvent.vpnMode.
 */
package com.selsarex.ttfly.data.event

class VpnModeEvent {
    var isSuccess = false
    var type = "自动"
}
