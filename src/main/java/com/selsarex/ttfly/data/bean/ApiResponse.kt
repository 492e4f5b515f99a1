/*
 * Adapts the server's JSON envelope to BaseResponse: every accessor returns the matching field
 * unchanged, and success is judged by code alone.
 */
package com.selsarex.ttfly.data.bean

import me.hgj.jetpackmvvm.network.BaseResponse

/**
 * 服务器返回的数据格式：code 为 1 表示成功，否则 msg 是错误说明。
 */
data class ApiResponse<T>(val code: Int, val msg: String, val data: T) : BaseResponse<T>() {

    override val isSucces: Boolean
        get() = code == 1

    override fun getResponseData() = data

    override fun getResponseCode() = code

    override fun getResponseMsg() = msg
}
