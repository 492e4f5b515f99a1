/*
 * Request with one module field that Gson writes under the key "module".
 */
package com.selsarex.ttfly.data.bean

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class WebSocketPingRequest(
    @SerializedName("module") var module: String = ""
) : Serializable
