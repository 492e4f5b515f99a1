package com.selsarex.ttfly.app.weight

/**
 * GRID draws dividers in both directions, as in a table.
 */
enum class DividerOrientation {
    // vertical 竖直 横向分隔线
    VERTICAL,
    // horizontal 水平 纵向分割线
    HORIZONTAL,
    // 表格
    GRID
}
