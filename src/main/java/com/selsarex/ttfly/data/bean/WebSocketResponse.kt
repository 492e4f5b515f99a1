/*
 * Gson maps the JSON keys session, action and message onto these mutable string fields, each
 * defaulting to empty.
 */
package com.selsarex.ttfly.data.bean

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class WebSocketResponse (
    @SerializedName("session")
    var session: String = "",
    @SerializedName("action")
    var action: String = "",
    @SerializedName("message")
    var message: String = ""

):Serializable
