/*
 * Holds one point's id, name, ip, area, status, remark and port, all as strings, in a Parcelable
 * data class.
 */
package com.selsarex.ttfly.data.bean

import android.annotation.SuppressLint
import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@SuppressLint("ParcelCreator")
@Parcelize
data class PointResponse (
    var id: String,
    var name: String,
    var ip: String,
    var area: String,
    var status: String,
    var remark: String,
    var port: String
):Parcelable
