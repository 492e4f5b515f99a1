/*
 * Holds a user's account record as a mutable data class that Android can pass between components
 * as a Parcelable. Numeric-looking values such as status and maxonline are kept as strings with
 * defaults like "0" and "1", while email, tel, uuid, realname and sfz are nullable and default to
 * null.
 */
package com.selsarex.ttfly.data.bean

import android.annotation.SuppressLint
import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Silences lint's missing-CREATOR warning, because Parcelize supplies the Parcelable
 * implementation, including CREATOR.
 */
@SuppressLint("ParcelCreator")
@Parcelize
data class UserInfo(
    var id: String = "",
    var username: String = "",
    var status: String = "0",
    var email: String? = null,
    var tel: String? = null,
    var code: String = "",
    var token: String = "",
    var money: String = "",
    var agentid: String = "",
    var createtime: String = "",
    var maxonline: String = "1",
    var moneygroupid: String = "0",
    var lastrechargetime: String = "",
    var merchantid: String = "0",
    var expiration: String = "",
    var linkuser: String = "",
    var linkpass: String = "",
    var groupname: String = "",
    var uuid: String ?= null,
    var countrycode: String = "",
    var certification: String = "",
    var realname: String?= null,
    var sfz: String?= null,
    var tuijian: String = "",
    var isExpired: String = "0",
    var contact: String = ""
) : Parcelable
