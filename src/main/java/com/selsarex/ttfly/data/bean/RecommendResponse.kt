/*
 * Carries two string values, count and give_min, as a Parcelable so it can be passed between
 * Android components.
 */
package com.selsarex.ttfly.data.bean

import android.annotation.SuppressLint
import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@SuppressLint("ParcelCreator")
@Parcelize
data class RecommendResponse(
    var count: String,
    var give_min: String
) : Parcelable
