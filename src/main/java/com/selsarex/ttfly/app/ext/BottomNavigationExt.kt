package com.selsarex.ttfly.app.ext

import android.view.View
import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx

/**
 * Bottom navigation: calls onSelect with the id of the item chosen, which then shows as selected
 */
fun BottomNavigationViewEx.bindNavigationSelection(onSelect: (itemId: Int) -> Unit) {
    // Returning true marks the tapped item as selected; returning false would leave the previous
    // item shown as selected.
    setOnNavigationItemSelectedListener {
        onSelect(it.itemId)
        true
    }
}

/**
 * Bottom navigation: a long press on the items with these ids does nothing (no tooltip)
 */
fun BottomNavigationViewEx.setNavigationItems(vararg ids: Int) {
    // Ids with no matching view in this navigation are skipped.
    ids.forEach { findViewById<View>(it)?.setOnLongClickListener { true } }
}
