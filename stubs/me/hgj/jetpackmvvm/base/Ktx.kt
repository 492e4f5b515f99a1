// Stand-in for JetpackMvvm's global application context (library not served); a() and
// KtxKt.a() are the short names some callers use for appContext.
@file:JvmName("Ktx")
package me.hgj.jetpackmvvm.base

import android.app.Application

lateinit var appContext: Application

fun a(): Application = appContext

object KtxKt {
    fun a(): Application = appContext
}
