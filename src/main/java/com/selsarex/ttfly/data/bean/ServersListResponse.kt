/*
 * Holds one group of ServersSonResponse entries in son; it is parcelable and serializable.
 */
package com.selsarex.ttfly.data.bean

import android.os.Parcelable
import java.io.Serializable
import kotlinx.android.parcel.Parcelize

/**
 * Every field is nullable and son defaults to null, so check it before iterating.
 */
@Parcelize
data class ServersListResponse (
        var id: String? = "",
        var areaname: String? = "",
        var prower: String? = "",
        var son: ArrayList<ServersSonResponse>? = null,
        var sumNum: Int? = 0
) : Parcelable, Serializable
