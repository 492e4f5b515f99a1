/*
 * Starts Alipay and WeChat payments from one shared instance, and reports Alipay outcomes through
 * a single registered PayCallback. For Alipay, the blocking PayTask call runs on a new thread. The
 * result map is then posted as message 0 to a Handler on the main looper, which parses it and
 * calls onSuccess or onFailure. The WeChat path creates and registers one IWXAPI on first use,
 * checks that the client is installed and sends a PayReq, but it never calls the callback. Set the
 * callback before paying, because it is read only when the Alipay result arrives.
 */
package com.selsarex.ttfly.common.pay

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.util.Log
import android.widget.Toast
import com.alipay.sdk.app.PayTask
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.selsarex.ttfly.XApplication
import com.selsarex.ttfly.data.bean.WxPayMode

/**
 * 支付管理类，提供支付宝和微信支付功能
 * 使用单例模式管理支付操作
 */
class PayManager {

    private var wxApi: IWXAPI? = null
    private var callback:PayCallback?=null
    @SuppressLint("HandlerLeak")
    private val handler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                0 -> {
                    // 获取PayResult结果
                    val payResult = PayResult(msg.obj as Map<String, String>)
                    payResult.parse()
                    // 判断是否返回成功
                    if (TextUtils.equals(payResult.resultStatus, "9000")) {
                        callback?.onSuccess()
                    } else {
                        callback?.onFailure()
                    }
                }
            }
        }
    }

    companion object{
        private var instance: PayManager? = null

        /**
         * Creates the instance on the first call and returns that same object on every later call.
         */
        fun getInstance(): PayManager? {
            if (instance == null) {
                instance = PayManager()
            }
            return instance
        }

        // 异步调用支付宝支付
        private fun runAlipayPay(
            alipay: PayTask,
            payInfo: String?,
            manager: PayManager
        ) {
            // payV2 blocks until the Alipay flow ends, which is why it runs on its own thread and
            // not on the main thread.
            val result = alipay.payV2(payInfo, true)
            Log.i("msp", result.toString())
            val msg = Message()
            msg.what = 0
            msg.obj = result
            manager.handler.sendMessage(msg)
        }
    }
    /**
     * 发起支付宝支付
     *
     * @param activity 当前Activity
     * @param alipayManagePayInfo 支付宝订单信息
     */
    fun payWithAlipay(activity: Activity?, alipayManagePayInfo: String?) {
        val alipay = PayTask(activity)
        Thread { runAlipayPay(alipay, alipayManagePayInfo,this) }.start()
    }

    /**
     * 发起微信支付
     *
     * @param wxManagePayInfo 微信支付参数
     */
    fun payWithWechat(wxManagePayInfo: WxPayMode?) {
        if (wxApi == null) {
            wxApi = WXAPIFactory.createWXAPI(
                XApplication.instance.applicationContext, null
            )
            // 通过appId将微信支付注册到微信
            wxApi?.registerApp("YOUR_WECHAT_APP_ID")
        }
        val wxPayReq = PayReq()
        // This is checked on every call, so the toast and early return also happen if the client
        // was removed after the API was registered.
        val isWxInstalled = wxApi!!.isWXAppInstalled
        if (!isWxInstalled) {
            Toast.makeText(
                XApplication.instance.applicationContext,
                "手机中没有安装微信客户端!",
                Toast.LENGTH_SHORT
            )
                .show()
            return
        }
        // A null request is ignored silently, with no toast and no callback.
        if (wxManagePayInfo != null) {
            wxPayReq.appId = wxManagePayInfo?.appId
            wxPayReq.partnerId = wxManagePayInfo?.partnerId
            wxPayReq.prepayId = wxManagePayInfo?.prepayId
            wxPayReq.nonceStr = wxManagePayInfo?.nonceStr
            wxPayReq.timeStamp = "" + wxManagePayInfo?.timeStamp
            wxPayReq.packageValue = wxManagePayInfo?.packageValue
            wxPayReq.sign = wxManagePayInfo?.sign
            wxApi!!.sendReq(wxPayReq)
        }
    }
    interface PayCallback {
        fun onSuccess();
        fun onFailure();

    }
    fun setCallback(callback: PayCallback?) {
        this.callback=callback
    }
}
