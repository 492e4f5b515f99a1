/*
 * Holds one line entry's id, name, ip, port and display fields as a Parcelable value.
 */
package com.selsarex.ttfly.data.bean

import android.annotation.SuppressLint
import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Parcelize generates CREATOR, so lint's ParcelCreator check is suppressed.
 */
@SuppressLint("ParcelCreator")
@Parcelize
data class LinesResponse( // 线路参数
        var id: String,
        var name: String,
        var ip: String,
        var area: String,
        var status: String,
        var remark: String,
        var port: String,
        var selected: Boolean = false,
        var icon: String,
        var delay: Int = -1
) : Parcelable
