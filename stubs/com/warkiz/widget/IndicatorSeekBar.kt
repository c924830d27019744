/*
 * Stand-in for the IndicatorSeekBar library (com.warkiz.widget), which no registry serves: the members that
 * the app calls. IndicatorSeekBar is a plain seek bar showing a progress of 0 to 100; IndicatorStayLayout a
 * plain vertical container.
 */
package com.warkiz.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.SeekBar
import kotlin.math.roundToInt

/**
 * Extends SeekBar here, whereas the library's IndicatorSeekBar extends View.
 */
class IndicatorSeekBar(context: Context, attrs: AttributeSet?) : SeekBar(context, attrs) {

    init {
        max = 100
    }

    fun setProgress(progress: Float) {
        setProgress(progress.roundToInt())
    }
}

class IndicatorStayLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    init {
        orientation = VERTICAL
    }
}
