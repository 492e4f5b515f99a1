/*
 * resultStatus stays null until parse() copies it from the raw result map.
 */
package com.selsarex.ttfly.common.pay

/**
 * 支付宝支付结果：parse() 之后 resultStatus 为 "9000" 表示支付成功
 */
class PayResult(private val rawResult: Map<String, String>) {
    var resultStatus: String? = null
        private set

    fun parse() {
        resultStatus = rawResult["resultStatus"]
    }
}
