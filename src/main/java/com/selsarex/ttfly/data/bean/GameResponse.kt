/*
 * Game id and name record whose no-argument construction yields id "166" and the preset name.
 */
package com.selsarex.ttfly.data.bean

import android.annotation.SuppressLint
import android.os.Parcelable

import java.io.Serializable

import kotlinx.android.parcel.Parcelize

@SuppressLint("ParcelCreator")
@Parcelize
data class GameResponse(var gameId:String="166",var gameName:String="游戏试玩"):Parcelable, Serializable {
}
