/*
 * Holds the result of creating an order, namely its number, creation time and the Alipay or WeChat
 * Pay order data, and can be passed between Android components as a Parcelable.
 */
package com.selsarex.ttfly.data.bean

import android.annotation.SuppressLint
import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@SuppressLint("ParcelCreator")
@Parcelize
data class CreateOrderResponse(
        var orderno: String = "", //订单号
        var createtime: String = "", //订单创建时间
        var alipay: String = "", //支付宝支付订单信息
        var wxpay: WxPayMode? = null, //微信支付订单信息
) : Parcelable
