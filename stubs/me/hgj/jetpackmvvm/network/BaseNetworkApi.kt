// Stand-in for JetpackMvvm's BaseNetworkApi (library not served; a_2 is the short name some
// callers use): builds a Retrofit service for a base URL with the subclass's OkHttp and Retrofit
// setup (c and d are the short names of those two hooks).
package me.hgj.jetpackmvvm.network

import okhttp3.OkHttpClient
import retrofit2.Retrofit

abstract class BaseNetworkApi {
    fun <T> getApi(serviceClass: Class<T>, baseUrl: String): T {
        val client = setHttpClientBuilder(OkHttpClient.Builder()).build()
        return setRetrofitBuilder(Retrofit.Builder().baseUrl(baseUrl).client(client)).build().create(serviceClass)
    }

    fun <T> a(serviceClass: Class<T>, baseUrl: String): T = getApi(serviceClass, baseUrl)

    abstract fun setHttpClientBuilder(builder: OkHttpClient.Builder): OkHttpClient.Builder

    abstract fun setRetrofitBuilder(builder: Retrofit.Builder): Retrofit.Builder
}

abstract class a_2 : BaseNetworkApi() {
    abstract fun c(builder: OkHttpClient.Builder): OkHttpClient.Builder

    abstract fun d(builder: Retrofit.Builder): Retrofit.Builder

    override fun setHttpClientBuilder(builder: OkHttpClient.Builder) = c(builder)

    override fun setRetrofitBuilder(builder: Retrofit.Builder) = d(builder)
}
