/*
 * Describes one server entry: its identity, location, network address and sort fields as strings,
 * plus UI flags for favorite and ping progress and a delay defaulting to 0. It implements both
 * Parcelable and Serializable.
 */
package com.selsarex.ttfly.data.bean

import android.annotation.SuppressLint
import android.os.Parcelable
import java.io.Serializable
import kotlinx.android.parcel.Parcelize

@SuppressLint("ParcelCreator")
@Parcelize
data class ServersDetailResponse(
    var id: String,
    var name: String,
    var area: String,
    var isp: String,
    var ispName: String,
    var ip: String,
    var port: String,
    var ascsort: String,
    var status: String,
    var newAdd: String = "0",
    var isCollected: Boolean = false,
    var showFavoritesProgress: Boolean = false,
    var showPingProgress: Boolean = false,
    var delay: Int = 0
) : Parcelable, Serializable
