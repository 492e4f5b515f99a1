/*
 * Plain mutable holder whose fields start empty and zero until assigned.
 */
package com.selsarex.ttfly.data.bean

/**
 * 引导页数据：标题、图片资源 id、描述
 */
class BannerResponse {
    var title: String = ""
    var drawablePath: Int = 0
    var desc: String = ""
}
