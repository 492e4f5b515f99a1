package com.selsarex.ttfly.data.event

/**
 * 切换节点事件
 */
class SwitchNodeEvent
