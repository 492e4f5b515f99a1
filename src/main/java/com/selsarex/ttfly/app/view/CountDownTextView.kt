package com.selsarex.ttfly.app.view

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.os.SystemClock
import android.text.format.DateUtils
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import java.util.concurrent.TimeUnit

/**
 * 获取验证码倒计时按钮: shows the idle text until start(count), then counts the time units down
 * one a step as prefix + remaining + suffix, and shows the idle text again when they run out.
 */
class CountDownTextView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {
    /**
     * Takes the text set in XML at construction; setIdleText replaces it.
     */
    private var idleText: CharSequence = text
    private var prefix = ""
    private var suffix = ""
    private var enableClick = false
    private var autoStart = false
    private var showUnit = false
    private var timeUnit = TimeUnit.SECONDS
    /**
     * Updated by every start(), so with autoStart a tap restarts the countdown with the same
     * length.
     */
    private var count = 60
    private var endTime = 0L
    private val tick = Runnable { update() }

    fun setIdleText(text: String) = apply {
        idleText = text
        if (!isCounting()) setText(text)
    }

    /** Text around the remaining count, e.g. ("", "s") shows "59s". */
    fun setTimeFormat(prefix: String, suffix: String) = apply {
        this.prefix = prefix
        this.suffix = suffix
    }

    /** Whether taps still reach the click listener while counting down. */
    fun setEnableClick(enable: Boolean) = apply { enableClick = enable }

    /** Whether a tap starts the countdown by itself; otherwise only start() does. */
    fun setAutoStart(auto: Boolean) = apply { autoStart = auto }

    /** Whether the remaining time is shown split into its units (m:ss) instead of a plain count. */
    fun setShowUnit(show: Boolean) = apply { showUnit = show }

    fun setTimeUnit(unit: TimeUnit) = apply { timeUnit = unit }

    override fun setOnClickListener(l: OnClickListener?) {
        super.setOnClickListener { v ->
            if (enableClick || !isCounting()) {
                l?.onClick(v)
                if (autoStart) start(count)
            }
        }
    }

    /** Counts [count] time units down from now. */
    fun start(count: Int) {
        this.count = count
        // elapsedRealtime keeps running through sleep and ignores wall-clock changes, so the end
        // point stays fixed.
        endTime = SystemClock.elapsedRealtime() + timeUnit.toMillis(count.toLong())
        update()
    }

    /** Stops the ticking; the countdown's end is kept for resume(). */
    fun cancel() {
        removeCallbacks(tick)
    }

    /** Ticks on a countdown that has not run out, e.g. one restored with the screen's saved state. */
    fun resume() = update()

    /**
     * For example, 60 seconds started now stay counting for the next 60000 ms.
     */
    private fun isCounting() = endTime > SystemClock.elapsedRealtime()

    private fun update() {
        // Dropping the pending tick first keeps at most one queued, even when start() or resume()
        // runs mid-countdown.
        removeCallbacks(tick)
        val left = endTime - SystemClock.elapsedRealtime()
        if (left <= 0) {
            text = idleText
            return
        }
        val step = timeUnit.toMillis(1)
        // Rounds up: with seconds, 59001 ms left shows 60 and 1 ms left shows 1, so 0 is never
        // shown.
        val remaining = (left + step - 1) / step
        // formatElapsedTime takes seconds, so 125 seconds shows "02:05".
        val shown = if (showUnit) DateUtils.formatElapsedTime(timeUnit.toSeconds(remaining)) else remaining.toString()
        text = prefix + shown + suffix
        // Waits until the shown number drops by one: 59001 ms left, showing 60, waits 1 ms. Ticks
        // land on whole units before endTime.
        postDelayed(tick, left - (remaining - 1) * step)
    }

    /**
     * Only the end point is saved; onRestoreInstanceState does not restart the ticking, so
     * resume() must be called.
     */
    override fun onSaveInstanceState(): Parcelable = Bundle().apply {
        putParcelable("super", super.onSaveInstanceState())
        putLong("endTime", endTime)
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        // Expects the Bundle made by onSaveInstanceState; any other Parcelable fails this cast.
        val saved = state as Bundle
        super.onRestoreInstanceState(saved.getParcelable("super"))
        endTime = saved.getLong("endTime")
    }
}
