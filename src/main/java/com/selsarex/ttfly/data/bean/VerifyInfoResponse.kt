/*
 * Parcelable pair of a certify_id and a url, both required and non-null.
 */
package com.selsarex.ttfly.data.bean

import android.annotation.SuppressLint
import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@SuppressLint("ParcelCreator")
@Parcelize
data class VerifyInfoResponse(
    var certify_id: String,
    var url: String
): Parcelable
