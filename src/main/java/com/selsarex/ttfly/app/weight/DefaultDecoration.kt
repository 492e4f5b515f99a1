/*
 * getItemOffsets reserves the gap and onDraw paints into that same gap, both choosing sides
 * through below and right, so a change of orientation only moves the gaps on the next layout.
 */
package com.selsarex.ttfly.app.weight

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * List divider: a 1dp line after each item (below it for VERTICAL, right of it for HORIZONTAL,
 * both for GRID), inset at both ends by the margin (dp).
 */
class DefaultDecoration(private val context: Context) : RecyclerView.ItemDecoration() {

    var orientation = DividerOrientation.VERTICAL

    private val size = dp(1)
    /**
     * Held in pixels: setMargin(16) at density 2 stores 32, which is taken off each end of every
     * line.
     */
    private var margin = 0
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * toInt truncates, so at density 0.75 dp(1) is 0 and no divider space is left.
     */
    private fun dp(value: Int) = (value * context.resources.displayMetrics.density).toInt()

    fun setColor(color: Int) {
        paint.color = color
    }

    fun setMargin(margin: Int) {
        this.margin = dp(margin)
    }

    /**
     * Any orientation other than HORIZONTAL puts a line below, and any other than VERTICAL puts
     * one to the right.
     */
    private val below get() = orientation != DividerOrientation.HORIZONTAL
    private val right get() = orientation != DividerOrientation.VERTICAL

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.set(0, 0, if (right) size else 0, if (below) size else 0)
    }

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            if (below) {
                val top = child.bottom.toFloat()
                canvas.drawRect((child.left + margin).toFloat(), top, (child.right - margin).toFloat(), top + size, paint)
            }
            if (right) {
                val left = child.right.toFloat()
                canvas.drawRect(left, (child.top + margin).toFloat(), left + size, (child.bottom - margin).toFloat(), paint)
            }
        }
    }
}
