package com.selsarex.ttfly.app.weight

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * List spacing: leftRight on both sides of each item, topBottom above it (above the first only when
 * firstNeedTop) and below the last one
 */
class SpaceItemDecoration(private val leftRight: Int, private val topBottom: Int, private val firstNeedTop: Boolean = true) :
    RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // NO_POSITION (-1) matches neither the first nor the last check, so such a view gets top
        // spacing and no bottom.
        val position = parent.getChildAdapterPosition(view)
        outRect.left = leftRight
        outRect.right = leftRight
        outRect.top = if (position == 0 && !firstNeedTop) 0 else topBottom
        // Only the last item gets bottom spacing; between items, the top spacing alone separates
        // them.
        if (position == state.itemCount - 1) outRect.bottom = topBottom
    }
}
