package com.selsarex.ttfly.app.ext

import android.view.MenuItem
import androidx.appcompat.widget.Toolbar

/**
 * Toolbar: a text action on the right; setting it again replaces the earlier one.
 */
fun Toolbar.setRightText(text: String, onClick: () -> Unit): Toolbar {
    // Clearing first leaves a single item, so any menu click runs onClick.
    menu.clear()
    menu.add(text).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
    setOnMenuItemClickListener {
        onClick()
        true
    }
    return this
}
