/*
 * Holds one order result, and every field has a default, so an empty instance can be built with no
 * arguments; wxpay may be null.
 */
package com.selsarex.ttfly.data.bean

import android.annotation.SuppressLint
import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@SuppressLint("ParcelCreator")
@Parcelize
data class QueryOrderResponse(
    var orderno: String = "",
    var createtime: String = "",
    var alipay: String = "",
    var wxpay: WxPayMode? = null
):Parcelable
