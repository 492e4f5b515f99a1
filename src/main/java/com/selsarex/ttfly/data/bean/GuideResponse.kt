/*
 * Describes one guide entry: its name, links, icon, status and sort key, plus app download details
 * such as package name and version. All of these are carried as strings, and the entry is passed
 * as a Parcelable.
 */
package com.selsarex.ttfly.data.bean

import android.annotation.SuppressLint
import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * No property has a default value, so every argument must be supplied at construction. Only
 * downloadStatus may be null.
 */
@SuppressLint("ParcelCreator")
@Parcelize
data class GuideResponse(
        var id: String,
        var name: String,
        var url: String,
        var icon: String,
        var status: String,
        var sort: String,
        var downloadurl: String,
        var appsign: String,
        var packagename: String,
        var downloadStatus: String?,
        var versionname: String,
        var versioncode: String
) : Parcelable
