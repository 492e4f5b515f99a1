/*
 * Holds one Gson built lazily from a default GsonBuilder on first use, and turns objects into JSON
 * strings through that single instance.
 */
package com.selsarex.ttfly.app.net

import com.google.gson.Gson
import com.google.gson.GsonBuilder

/**
 *<pre>
 * Gson工具类。统一管理序列化相关逻辑
 *</pre>
 */
object GsonUtils {

    private val gsonBuilderLazy: Lazy<GsonBuilder> = lazy {
        GsonBuilder()
    }

    private fun builderOf() = gsonBuilderLazy.value

    private val gsonLazy: Lazy<Gson> = lazy {
        builderOf().create()
    }

    fun getGson() = gsonLazy.value

    fun toJson(obj: Any?): String {
        return getGson().toJson(obj)
    }

}
