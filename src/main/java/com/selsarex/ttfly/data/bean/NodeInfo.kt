/*
 * Plain data class pairing a node name with an IP string; not Parcelable.
 */
package com.selsarex.ttfly.data.bean

data class NodeInfo(
    var nodeName:String,
    var ip:String
)
