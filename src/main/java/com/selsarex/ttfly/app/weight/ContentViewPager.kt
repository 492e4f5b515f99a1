/*
 * A ViewPager that sizes itself to its tallest child and can have swiping turned off. onMeasure
 * measures every child with an unbounded height, caps the tallest result at the parent's limit and
 * passes it on as an exact height. setNoScroll makes both touch hooks return false, so swipe
 * gestures are neither intercepted nor handled.
 */
package com.selsarex.ttfly.app.weight

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import androidx.viewpager.widget.ViewPager

class ContentViewPager
@JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs) {

    private var noScroll = false

    private fun forEachChild(each: (View) -> Unit) {
        for (i in 0 until childCount) {
            each(getChildAt(i))
        }
    }

    // While noScroll is true, returning false leaves touches to the page's own views.
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean = if (noScroll) false else super.onInterceptTouchEvent(ev)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {

        var height = 0
        forEachChild { child ->
            child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
            val measuredHeight = child.measuredHeight
            if (measuredHeight > height) height = measuredHeight
        }

        val rawHeight = MeasureSpec.getSize(heightMeasureSpec)
        // Caps the result at the height the parent offered, e.g. a 900px child under a 600px limit
        // gives 600; an unspecified height offers no limit.
        if(height> rawHeight && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) height = rawHeight
        // A height of 0, from no children or only zero-height ones, keeps the parent's spec.
        // Otherwise EXACTLY fixes the pager to the computed height; for example, children of 300
        // and 450 give 450.
        super.onMeasure(
            widthMeasureSpec,
            if (height != 0) MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY) else heightMeasureSpec
        ) // 对孩子的尺寸进行归一
    }

    override fun onTouchEvent(ev: MotionEvent?): Boolean = if (noScroll) false else super.onTouchEvent(ev)
    // The flag can change at any time and takes effect on the next touch event.
    fun setNoScroll(noScroll: Boolean) {
        this.noScroll = noScroll
    }
}
