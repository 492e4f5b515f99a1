/*
 * Forces every request through this interceptor to carry "Connection: close", so the exchange asks
 * the server to close the connection after the response.
 */
package com.selsarex.ttfly.network.interceptor

import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

class ConnectionCloseInterceptor : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request: Request = chain.request()
        //获取request的创建者builder
        val builder = request.newBuilder()
        // header() replaces any Connection value already on the request instead of adding a second
        // one.
        builder.header("Connection","close")
            .build()
        val newRequest: Request = builder.build()
        //然后返回一个response至此结束修改
        return chain.proceed(newRequest)
    }
}
