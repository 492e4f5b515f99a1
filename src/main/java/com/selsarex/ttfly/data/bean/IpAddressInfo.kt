/*
 * Holds the result of one IP address lookup in a mutable data class. Every field has a default
 * (empty strings, 0.0 coordinates), so an empty instance can be built first and filled in later.
 */
package com.selsarex.ttfly.data.bean

data class IpAddressInfo(
    var status: String = "",
    var country: String = "",
    var countryCode: String = "",
    var region: String = "",
    var regionName: String = "",
    var city: String = "",
    var zip: String = "",
    var lat: Double = 0.0,
    var lon: Double = 0.0,
    var timezone: String = "",
    var isp: String = "",
    var org: String = "",
    var query: String = ""
)
