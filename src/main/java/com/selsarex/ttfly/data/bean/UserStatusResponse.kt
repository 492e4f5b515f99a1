/*
 * Carries one status string, empty by default, between Android components as a Parcelable.
 */
package com.selsarex.ttfly.data.bean

import android.annotation.SuppressLint
import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Parcelize generates the CREATOR, so lint's missing-CREATOR warning is suppressed here.
 */
@SuppressLint("ParcelCreator")
@Parcelize
data class UserStatusResponse(
    var status: String = ""
) : Parcelable
