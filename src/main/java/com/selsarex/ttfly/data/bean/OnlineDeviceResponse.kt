/*
 * Holds one online device session record as four string fields.
 */
package com.selsarex.ttfly.data.bean

import android.annotation.SuppressLint
import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Lint's missing-CREATOR warning is suppressed because Parcelize generates the Parcelable code.
 */
@SuppressLint("ParcelCreator")
@Parcelize
data class OnlineDeviceResponse(var nasid: String, var acctstarttime: String, var clientip: String, var nasname: String):Parcelable
{
}
