package com.selsarex.ttfly.app.ext

import com.selsarex.ttfly.app.net.GsonUtils

//直接使用: xxxxBean.toJson()
fun Any?.toJson(): String = GsonUtils.toJson(this)
