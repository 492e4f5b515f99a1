/*
 * Gson maps success and status, and absent fields keep their defaults of false and -1.
 */
package com.selsarex.ttfly.data.bean

import com.google.gson.annotations.SerializedName

data class LogoutEvent(
        @SerializedName("success")
        var success: Boolean = false,
        @SerializedName("status")
        var status: Int = -1
)
