/*
 * Carries one set of connection details (protocol, address, port, credentials, key) as a
 * Parcelable data class, so an instance can be passed between Android components.
 */
package com.selsarex.ttfly.data.bean

import android.annotation.SuppressLint
import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@SuppressLint("ParcelCreator")
@Parcelize
data class IpLinesDetailResponse(
    var id: String = "",
    var name: String = "",
    var protocol: String = "",
    var address: String = "",
    var addressIgnore: String = "",
    var linkuser: String = "",
    var linkpass: String = "",
    var port: String = "",
    var key: String = "",
    var connectTime: String=""
) : Parcelable
