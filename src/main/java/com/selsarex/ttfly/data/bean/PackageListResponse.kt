/*
 * Holds one package entry with all fields as strings, plus an isSelected flag defaulting to false,
 * and can be passed as either Parcelable or Serializable.
 */
package com.selsarex.ttfly.data.bean

import android.annotation.SuppressLint
import android.os.Parcelable
import java.io.Serializable
import kotlinx.android.parcel.Parcelize

/**
 * Parcelize generates the CREATOR, which is why the lint check for a missing one is suppressed.
 */
@SuppressLint("ParcelCreator")
@Parcelize
data class PackageListResponse(
    var id: String,
    var money: String,
    var name: String,
    var expireadd: String,
    var priority: String,
    var remask: String,
    var isshow: String,
    var groupid: String,
    var maxonline: String,
    var discount: String,
    var isSelected: Boolean = false
) : Parcelable, Serializable
