package com.selsarex.ttfly.app.view

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

/**
 * 下载进度条
 */
class NumberProgressBar(context: Context, attrs: AttributeSet? = null) :
    ProgressBar(context, attrs, android.R.attr.progressBarStyleHorizontal)
