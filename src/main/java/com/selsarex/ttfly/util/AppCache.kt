/*
 * Each file holds a long deadline in epoch milliseconds followed by the serialized object;
 * getAsObject reads the long first and deserializes only when it is not yet past.
 */
package com.selsarex.ttfly.util

import android.content.Context
import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable

/**
 * 磁盘对象缓存：每个 key 一个文件，可设置有效时长（秒），过期后读取返回 null 并删除。
 */
class AppCache private constructor(private val dir: File) {

    companion object {
        fun get(context: Context): AppCache = AppCache(File(context.cacheDir, "AppCache").apply { mkdirs() })
    }

    private fun file(key: String) = File(dir, key.hashCode().toString())

    fun put(key: String, value: Serializable, saveTime: Int = -1) {
        // saveTime 60 gives now + 60000 ms; any negative value, the default, stores Long.MAX_VALUE
        // so the entry never expires.
        val deadline = if (saveTime < 0) Long.MAX_VALUE else System.currentTimeMillis() + saveTime * 1000L
        ObjectOutputStream(file(key).outputStream()).use {
            it.writeLong(deadline)
            it.writeObject(value)
        }
    }

    fun getAsObject(key: String): Any? {
        val f = file(key)
        if (!f.exists()) return null
        return ObjectInputStream(f.inputStream()).use {
            if (it.readLong() < System.currentTimeMillis()) null else it.readObject()
        } ?: run {
            f.delete()
            null
        }
    }

    fun remove(key: String) = file(key).delete()

    fun clear() {
        dir.listFiles()?.forEach { it.delete() }
    }
}
