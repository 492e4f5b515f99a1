/*
 * Parcelable version record where server_ver and server_url may be null and default to empty,
 * while the other four fields must be given.
 */
package com.selsarex.ttfly.data.bean

import android.annotation.SuppressLint
import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@SuppressLint("ParcelCreator")
@Parcelize
data class VersionInfoResponse(
    var id: String,
    var device: String,
    var ver: String,
    var server_ver: String? = "",
    var server_url: String? = "",
    var download_url: String
): Parcelable
