/*
 * Forwards Alipay and WeChat payment calls and the result callback to PayManager; each call does
 * nothing when PayManager.getInstance() returns null.
 */
package com.selsarex.ttfly.common.pay

import android.app.Activity
import com.selsarex.ttfly.data.bean.WxPayMode

/**
 * 支付帮助类（另一版本的购买页使用），支付交给 PayManager
 */
object PayHelper {
    interface PayCallback {
        fun onSuccess()
        fun onFail()
    }

    fun getInstance(): PayHelper? = this

    fun aliPay(activity: Activity?, orderInfo: String?) = PayManager.getInstance()?.payWithAlipay(activity, orderInfo)

    /**
     * Adapts the callback, so PayManager's onFailure arrives at onFail and onSuccess passes
     * straight through.
     */
    fun setPayCallback(callback: PayCallback) = PayManager.getInstance()?.setCallback(object : PayManager.PayCallback {
        override fun onSuccess() = callback.onSuccess()
        override fun onFailure() = callback.onFail()
    })

    fun wxPay(wxPayInfo: WxPayMode?) = PayManager.getInstance()?.payWithWechat(wxPayInfo)
}
