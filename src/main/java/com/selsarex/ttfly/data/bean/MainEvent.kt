/*
 * Pairs a success flag and a status code read by Gson, defaulting to false and -1.
 */
package com.selsarex.ttfly.data.bean

import com.google.gson.annotations.SerializedName

data class MainEvent(
        @SerializedName("success")
        var success: Boolean = false,
        @SerializedName("status")
        var status: Int = -1
)
