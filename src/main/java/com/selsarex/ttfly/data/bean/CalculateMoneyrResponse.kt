/*
 * Carries two Long values as a Parcelable; both default to 0, so the no-argument constructor
 * yields zeros.
 */
package com.selsarex.ttfly.data.bean

import android.annotation.SuppressLint
import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@SuppressLint("ParcelCreator")
@Parcelize
data class CalculateMoneyrResponse(
    var old_surplus :Long = 0,
    var new_expiration :Long = 0
) : Parcelable
