package com.selsarex.ttfly.network.state

/**
 * 请求结果：成功与否，失败时带错误码和错误信息
 */
data class ApiResult(val isSuccess: Boolean, val errCode: Int = 0, val errorMsg: String = "")
