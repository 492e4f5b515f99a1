// Stand-in for JetpackMvvm's network error types (library not served): AppException carries the
// server's code and message, BaseResponse is what the request helpers unwrap, ExceptionHandle
// turns any failure into an AppException.
package me.hgj.jetpackmvvm.network

class AppException(val errCode: Int, error: String?, val errorLog: String? = error, val throwable: Throwable? = null) :
    Exception(error) {
    val errorMsg: String = error ?: "请求失败，请稍后再试"
}

abstract class BaseResponse<T> {
    abstract val isSucces: Boolean

    abstract fun getResponseData(): T

    abstract fun getResponseCode(): Int

    abstract fun getResponseMsg(): String
}

object ExceptionHandle {
    fun handleException(e: Throwable?): AppException = when (e) {
        is AppException -> e
        is retrofit2.HttpException -> AppException(e.code(), "网络连接错误，请稍后重试", throwable = e)
        is java.io.IOException -> AppException(1002, "网络连接错误，请稍后重试", e.message, e)
        is com.google.gson.JsonParseException -> AppException(1001, "解析错误，请稍后再试", e.message, e)
        else -> AppException(1000, "请求失败，请稍后再试", e?.message, e)
    }
}
