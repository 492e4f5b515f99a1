/*
 * Plain holder of a VPN status string and a vpnStart flag.
 */
package com.selsarex.ttfly.data.event

class VpnConnectStatusEvent {
    var status:String = ""
    var vpnStart = false
}
