/*
 * Holds one record whose every field, money and times included, is a String, and makes it
 * Parcelable through @Parcelize so instances can travel in Intents or Bundles.
 */
package com.selsarex.ttfly.data.bean

import android.annotation.SuppressLint
import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@SuppressLint("ParcelCreator")
@Parcelize
data class OrderListResponse (

        var id: String,
        var uid: String,
        var money: String,
        var channel: String,
        var orderno: String,
        var createtime: String,
        var rechargetime: String,
        var status: String,
        var remask: String,
        var remask1: String,
        var username: String,
        var operator: String,
        var payno: String,
        var payorderno: String,
        var packageid: String,
        var maxonline: String,
        var buystatus: String
) : Parcelable
