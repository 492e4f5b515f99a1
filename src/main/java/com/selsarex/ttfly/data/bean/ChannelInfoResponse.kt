/*
 * Parcelable pair of an API key and a secret key, both non-null.
 */
package com.selsarex.ttfly.data.bean

import android.annotation.SuppressLint
import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

@SuppressLint("ParcelCreator")
@Parcelize
data class ChannelInfoResponse(
    var apikey:String,
    var secretkey:String):Parcelable
