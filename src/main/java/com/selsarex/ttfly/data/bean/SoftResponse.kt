/*
 * Parcelable holder of three non-null strings: softname, website and ip.
 */
package com.selsarex.ttfly.data.bean

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class SoftResponse(var softname: String,var website:String,var ip:String) : Parcelable
