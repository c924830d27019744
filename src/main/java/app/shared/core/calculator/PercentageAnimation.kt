/*
 * An Animation that moves a seek bar's progress linearly in the interpolated time, from one value
 * to another.
 */
package app.shared.core.calculator

import android.view.animation.Animation
import android.view.animation.Transformation
import com.warkiz.widget.IndicatorSeekBar

/**
 * Moves the seek bar's progress from [from] to [to] while it runs, whichever view it runs on.
 */
class PercentageAnimation(
    private val seekBar: IndicatorSeekBar,
    private val from: Float,
    private val to: Float
) : Animation() {

    override fun applyTransformation(interpolatedTime: Float, t: Transformation?) {
        // Halfway through a run from 0 to 73, this sets 36.5.
        seekBar.setProgress(from + (to - from) * interpolatedTime)
    }
}
