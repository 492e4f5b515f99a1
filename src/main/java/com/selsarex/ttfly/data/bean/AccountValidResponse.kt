/*
 * Parcelable result carrying validity and generate flags plus an optional package-name list.
 */
package com.selsarex.ttfly.data.bean

import android.annotation.SuppressLint
import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

@SuppressLint("ParcelCreator")
@Parcelize
data class AccountValidResponse(
    var valid:Boolean,
    var online:Int=0,
    var generate:Boolean,
    var packageName:List<String>?): Parcelable
