package com.selsarex.ttfly.app.ext

import android.view.MenuItem
import androidx.appcompat.widget.Toolbar

/**
 * 标题栏：右侧文字按钮，再次设置时替换之前的按钮
 */
fun Toolbar.setRightText(text: String, onClick: () -> Unit): Toolbar {
    menu.clear()
    menu.add(text).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
    setOnMenuItemClickListener {
        onClick()
        true
    }
    return this
}
