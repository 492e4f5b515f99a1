/*
 * Parcelable record of txt, award and createtime, all nullable and null by default, so it can be
 * built with no arguments.
 */
package com.selsarex.ttfly.data.bean

import android.annotation.SuppressLint
import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@SuppressLint("ParcelCreator")
@Parcelize
data class VipRecordResponse(
    var txt: String? = null,
    var award: String? = null,
    var createtime: String? = null
) : Parcelable
