/*
 * Parcelable, serializable entry that combines string fields with mutable Boolean flags and an Int
 * delay.
 */
package com.selsarex.ttfly.data.bean

import android.os.Parcelable
import java.io.Serializable
import kotlinx.android.parcel.Parcelize

/**
 * Only the last five parameters have defaults, so every constructor call must supply the first
 * eight.
 */
@Parcelize
data class ServersSonResponse (
        var id: String,
        var areaname: String ,
        var prower: String ,
        var parentid: String  ,
        var server_count: String,
        var isChecked: Boolean,
        var ispName: String ,
        var status: String ,
        var newAdd: String = "0",
        var isCollected: Boolean = false,
        var showFavoritesProgress:Boolean = false,
        var showPingProgress:Boolean = false,
        var delay:Int =0) : Parcelable, Serializable
