/*
 * Wraps one page of order results, with string counts and the list of orders.
 */
package com.selsarex.ttfly.data.bean

import android.annotation.SuppressLint
import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Parcelize writes all three constructor properties, including the order list, to the parcel.
 */
@SuppressLint("ParcelCreator")
@Parcelize
data class OrderBaseResponse(var total: String, var page_count: String, var data: ArrayList<OrderListResponse>):Parcelable
{
}
