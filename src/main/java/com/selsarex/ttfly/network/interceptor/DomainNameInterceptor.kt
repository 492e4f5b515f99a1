/*
 * Rewrites a request's URL based on its "DomainName" header. A recognized value keeps the path
 * part of the old URL and sends it to one of two fixed hosts. Any other case passes the request on
 * untouched.
 */
package com.selsarex.ttfly.network.interceptor

import com.blankj.utilcode.util.LogUtils
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

class DomainNameInterceptor : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request: Request = chain.request()

        val oldUrl = request.url.toString()

        val newRequestBuilder = request.newBuilder()

        //动态域名
        val headerValues: List<String> = request.headers("DomainName")
        // Only the first DomainName value is used. The header is stripped from the rebuilt request
        // so it never reaches the server.
        if (headerValues.isNotEmpty()) {
            // 如果有这个header，先将配置的header删除
            newRequestBuilder.removeHeader("DomainName")
            //匹配获得新的BaseUrl
            val headerValue = headerValues[0]

            if ("IpAddress" == headerValue) {
                // Keeps everything after the first 18 characters of the old URL string. A URL
                // shorter than that makes substring throw StringIndexOutOfBoundsException.
                val path = oldUrl.substring(18)
                val newUrl = "https://test.service.example/" + path
                //重建这个request，通过builder.url(newUrl).build()；
                //然后返回一个response至此结束修改
                return chain.proceed(newRequestBuilder.url(newUrl).build())
            } else if ("testApi" == headerValue) {   // 更换访问域名
                // Same rewrite as "IpAddress", plus a debug log of the new URL.
                val path = oldUrl.substring(18)
                val newUrl = "https://test.service.example/" + path
                LogUtils.d("----------testUrl = $newUrl")
                //重建这个request，通过builder.url(newUrl).build()；
                //然后返回一个response至此结束修改
                return chain.proceed(newRequestBuilder.url(newUrl).build())
            } else if ("dialup" == headerValue) {   // 更换访问域名
                val path = oldUrl.substring(18)
                val newUrl = "https://service.example/" + path
                LogUtils.d("----------dialup = $newUrl")
                //重建这个request，通过builder.url(newUrl).build()；
                //然后返回一个response至此结束修改
                return chain.proceed(newRequestBuilder.url(newUrl).build())
            }
        }
        // This is reached with no header or an unrecognized value. The original request goes out
        // as is, including any DomainName header.
        return chain.proceed(chain.request())
    }

    companion object

}
