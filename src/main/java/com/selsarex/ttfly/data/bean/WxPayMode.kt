/*
 * Holds seven required string values, with no defaults. @Parcelize generates the Parcelable code
 * so they can pass through an Intent or Bundle.
 */
package com.selsarex.ttfly.data.bean

import android.annotation.SuppressLint
import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

@SuppressLint("ParcelCreator")
@Parcelize
data class WxPayMode(
    var appId: String,
    var partnerId: String,
    var prepayId: String,
    var packageValue: String,
    var nonceStr: String,
    var timeStamp: String,
    var sign: String
) : Parcelable
