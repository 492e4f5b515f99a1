// Stand-in for BottomNavigationViewEx (not served): Material's BottomNavigationView with the
// position-based members the app calls.
package com.ittianyu.bottomnavigationviewex

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationView

open class BottomNavigationViewEx @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    BottomNavigationView(context, attrs) {

    /** The item view at [position] of the menu (item views carry their menu item's id). */
    fun getBottomNavigationItemView(position: Int): BottomNavigationItemView = findViewById(menu.getItem(position).itemId)

    /** Position of the selected item; setting it selects that item as a tap does. */
    var currentItem: Int
        get() = (0 until menu.size()).first { menu.getItem(it).itemId == selectedItemId }
        set(position) {
            selectedItemId = menu.getItem(position).itemId
        }
}
