/*
 * Holds a notice's id, title, creation time, content and status as Parcelable strings, each
 * defaulting to empty.
 */
package com.selsarex.ttfly.data.bean

import android.annotation.SuppressLint
import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@SuppressLint("ParcelCreator")
@Parcelize
data class NoticeResponse( // 公告
        var id: String = "",
        var title: String = "",
        var createtime: String = "",
        var content: String = "",
        var status: String = ""
) : Parcelable
