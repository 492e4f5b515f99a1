// Stand-in for JetpackMvvm's CacheInterceptor (library not served; a_2 is the name the caller
// uses): responses may be served from the HTTP cache for up to `day` days.
package me.hgj.jetpackmvvm.network.e

import okhttp3.Interceptor
import okhttp3.Response

class a_2(private val day: Int = 7) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response =
        chain.proceed(chain.request()).newBuilder()
            .header("Cache-Control", "public, max-stale=${day * 24 * 60 * 60}")
            .removeHeader("Pragma")
            .build()
}
