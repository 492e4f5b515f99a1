/*
 * Configures networking by overriding BaseNetworkApi's OkHttp and Retrofit builder hooks. The
 * client gets a disk cache, a persistent cookie jar, five interceptors and 15-second timeouts, and
 * Retrofit gets a Gson converter. apiService and apiIpService both come from the single
 * NetworkApi.INSTANCE and differ only in base URL.
 */
package com.selsarex.ttfly.network

import com.franmontiel.persistentcookiejar.PersistentCookieJar
import com.franmontiel.persistentcookiejar.cache.SetCookieCache
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor
import com.google.gson.GsonBuilder
import com.selsarex.ttfly.data.constant.Constant
import com.selsarex.ttfly.network.interceptor.ConnectionCloseInterceptor
import com.selsarex.ttfly.network.interceptor.DomainNameInterceptor
import com.selsarex.ttfly.network.interceptor.SignatureInterceptor
import me.hgj.jetpackmvvm.base.appContext
import me.hgj.jetpackmvvm.network.BaseNetworkApi
import me.hgj.jetpackmvvm.network.interceptor.CacheInterceptor
import me.hgj.jetpackmvvm.network.interceptor.logging.LogInterceptor
import okhttp3.Cache
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Requests go to the release host held in Constant.dialup_url, unless the system property
 * "ttfly.api_url" names another base URL (the server stand-in on this machine).
 */
val apiService: ApiService by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
    // The system property is read only once, when the lazy block first runs, so setting it
    // afterwards does not change this service.
    NetworkApi.INSTANCE.getApi(
        ApiService::class.java,
        System.getProperty("ttfly.api_url", Constant.dialup_url)
    )
}

/**
 * Same API interface, but its base URL is get_ip_address.
 */
val apiIpService: ApiService by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
    // Because get_ip_address equals dialup_url, this service targets the same host as apiService
    // unless ttfly.api_url redirects apiService.
    NetworkApi.INSTANCE.getApi(
        ApiService::class.java,
        Constant.get_ip_address
    )
}

/**
 * 网络请求配置类
 */
class NetworkApi : BaseNetworkApi() {

    companion object {
        val INSTANCE: NetworkApi by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            NetworkApi()
        }
    }

    /**
     * PersistentCookieJar CookieJar实现类
     */
    val cookieJar: PersistentCookieJar by lazy {
        // SetCookieCache keeps cookies in memory, and SharedPrefsCookiePersistor stores them in
        // SharedPreferences, so they survive app restarts.
        PersistentCookieJar(SetCookieCache(), SharedPrefsCookiePersistor(appContext))
    }

    override fun setHttpClientBuilder(builder: OkHttpClient.Builder): OkHttpClient.Builder {
        // The cache is capped at 10 * 1024 * 1024 = 10,485,760 bytes. OkHttp runs interceptors in
        // the order they are added, so SignatureInterceptor and DomainNameInterceptor see each
        // request before CacheInterceptor and LogInterceptor.
        builder.cache(Cache(File(appContext.cacheDir, "aa_cache"), 10 * 1024 * 1024L)) //设置缓存
            .cookieJar(cookieJar)
            .addInterceptor(SignatureInterceptor())
            .addInterceptor(DomainNameInterceptor())
            .addInterceptor(ConnectionCloseInterceptor())
            .addInterceptor(CacheInterceptor(1))
            .addInterceptor(LogInterceptor())                               //日志拦截器
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
        return builder
    }

    override fun setRetrofitBuilder(builder: Retrofit.Builder): Retrofit.Builder {
        //Gson会自动将Json数据转为对应的bean数据，基于泛型
        //转化异常交给上层处理
        builder.addConverterFactory(
            GsonConverterFactory.create(
                GsonBuilder()
                    .create()
            )
        )
        return builder
    }
}
