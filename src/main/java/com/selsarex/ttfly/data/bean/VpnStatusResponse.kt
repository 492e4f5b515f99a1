/*
 * Parcelable holder for one acctsessionid string that defaults to empty.
 */
package com.selsarex.ttfly.data.bean

import android.annotation.SuppressLint
import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@SuppressLint("ParcelCreator")
@Parcelize
data class VpnStatusResponse(
    var acctsessionid: String = ""
) : Parcelable
