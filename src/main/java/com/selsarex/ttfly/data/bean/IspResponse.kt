/*
 * Carries four string fields as a Parcelable value, so it can travel in an Intent or Bundle.
 */
package com.selsarex.ttfly.data.bean

import android.annotation.SuppressLint
import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@SuppressLint("ParcelCreator")
@Parcelize
data class IspResponse(
        var id: String,
        var name: String,
        var prower: String,
        var isshow: String
) : Parcelable
