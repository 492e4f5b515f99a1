/*
 * Parcelable pair of two non-null strings: a uuid and an img value.
 */
package com.selsarex.ttfly.data.bean

import android.annotation.SuppressLint
import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

@SuppressLint("ParcelCreator")
@Parcelize
data class CodeResponse(
    var uuid:String,
    var img:String):Parcelable
