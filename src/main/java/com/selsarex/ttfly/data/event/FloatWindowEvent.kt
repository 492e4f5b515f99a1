/*
 * Asks the floating window to show, hide or update, optionally with a node name and IP.
 */
package com.selsarex.ttfly.data.event

/**
 * 悬浮窗事件
 */
data class FloatWindowEvent(
    val action: Action,
    val nodeName: String? = null,
    val ipAddress: String? = null
) {
    enum class Action {
        SHOW,
        HIDE,
        UPDATE
    }
}
