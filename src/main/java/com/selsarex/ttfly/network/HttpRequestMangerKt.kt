package com.selsarex.ttfly.network

import kotlin.LazyThreadSafetyMode

/**
 * Single shared instance, created on first use under a lock so concurrent first calls get the same
 * object.
 */
val HttpRequestCoroutine: HttpRequestManger by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { HttpRequestManger() }
