/*
 * Holds one entry with a list of PackageListResponse items as its money field, and a Parcelable
 * implementation generated by @Parcelize.
 */
package com.selsarex.ttfly.data.bean

import android.annotation.SuppressLint
import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * isSelected defaults to false, yet it is a constructor property, so it is written to the parcel
 * and counts in equals.
 */
@SuppressLint("ParcelCreator")
@Parcelize
data class PackageInfoResponse (

        var id: String,
        var name: String,
        var sort: String,
        var remark: String,
        var status: String,
        var money: ArrayList<PackageListResponse>,
        var isSelected: Boolean = false
) : Parcelable
