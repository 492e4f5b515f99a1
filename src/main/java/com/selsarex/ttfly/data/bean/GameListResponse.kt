/*
 * Id and game name record, both defaulting to empty strings.
 */
package com.selsarex.ttfly.data.bean

import android.annotation.SuppressLint
import android.os.Parcelable

import java.io.Serializable

import kotlinx.android.parcel.Parcelize

/**
 * Also Serializable, beyond the generated Parcelable.
 */
@SuppressLint("ParcelCreator")
@Parcelize
data class GameListResponse(var id:String="",var gameName:String=""):Parcelable,Serializable
