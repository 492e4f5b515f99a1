/*
 * Turns byte counts into short, tab-padded size labels, and speed labels ending in "/s". It
 * divides by 1024 for each step up in unit and stops at the first unit whose value is below 1000.
 */
package com.selsarex.ttfly.net.util

private fun formatTwoDecimals(value: Float): String {
    // 保留2位小数，最多取4个字符并去掉末尾的小数点
    val formatted = String.format("%.2f", value)
    // Keeps at most four characters. For example, 123.456 formats to "123.46", is cut to "123."
    // and ends as "123", while 1.5 stays "1.50".
    return if (formatted.length > 4) formatted.substring(0, 4).removeSuffix(".") else formatted
}

fun formatSpeed(bytes: Long): String {
    return "${formatSize(bytes)}/s"
}

fun formatSize(bytes: Long): String {
    if (bytes == 0L) return "\t\t\t0\t  B"
    if (bytes < 1000L) return "${formatTwoDecimals(bytes.toFloat())}\t  B"
    // Units switch once the value reaches 1000, so 1000 bytes shows as 0.98 KB.
    val kb = bytes / 1024.0F
    if (kb < 1000.0F) return "${formatTwoDecimals(kb)}\t KB"
    val mb = kb / 1024.0F
    if (mb < 1000.0F) return "${formatTwoDecimals(mb)}\t MB"
    val gb = mb / 1024.0F
    if (gb < 1000.0F) return "${formatTwoDecimals(gb)}\t GB"
    val tb = gb / 1024.0F
    if (tb < 1000.0F) return "${formatTwoDecimals(tb)}\t TB"
    val pb = tb / 1024.0F
    if (pb < 1000.0F) return "${formatTwoDecimals(pb)}\t PB"
    // Values of 1000 PB or more become the infinity sign.
    return "\u221E"
}
