/*
 * Holds six string fields that Gson serializes under the same JSON key names, and the class is
 * also Java Serializable.
 */
package com.selsarex.ttfly.data.bean

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Each field defaults to an empty string, so an instance can be built without arguments and filled
 * later.
 */
data class WebSocketRequest(
     @SerializedName("module")
     var module: String = "",
     @SerializedName("session")
     var session: String = "",
     @SerializedName("token")
     var token: String = "",
     @SerializedName("ip")
     var ip: String = "",
     @SerializedName("sid")
     var sid: String = "",
     @SerializedName("dv")
     var dv: String = ""
):Serializable
