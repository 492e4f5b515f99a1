// Stand-in for JetpackMvvm's CacheInterceptor (library not served): responses may be served from
// the HTTP cache for up to `day` days.
package me.hgj.jetpackmvvm.network.interceptor

import okhttp3.Interceptor
import okhttp3.Response

class CacheInterceptor(private val day: Int = 7) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response =
        chain.proceed(chain.request()).newBuilder()
            .header("Cache-Control", "public, max-stale=${day * 24 * 60 * 60}")
            .removeHeader("Pragma")
            .build()
}
