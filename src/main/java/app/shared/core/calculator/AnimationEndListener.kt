/*
 * Listens to an animation and acts only when it ends: the fragment's wait spinner is hidden and
 * the result text is filled from the seek bar's current progress. Start and repeat events do
 * nothing.
 */
package app.shared.core.calculator

import android.view.View
import android.view.animation.Animation
import android.widget.TextView
import com.dramevik.app.success_calculator.ForYouCalculatorFragment
import com.dramevik.dubsmash.R
import com.warkiz.widget.IndicatorSeekBar

/**
 * When the percentage animation ends, the wait indicator hides and the reached percentage shows.
 */
class AnimationEndListener(private val fragment: ForYouCalculatorFragment) :
    Animation.AnimationListener {

    override fun onAnimationStart(animation: Animation?) {}

    override fun onAnimationRepeat(animation: Animation?) {}

    override fun onAnimationEnd(animation: Animation?) {
        // requireView throws if the fragment has no view by the time the animation ends.
        val view = fragment.requireView()
        view.requireViewById<View>(R.id.wait_progress_bar).visibility = View.GONE
        // The percentage is read back from the seek bar, so it is whatever the last frame set,
        // e.g. 73 after a run from 0 to 73.
        val percentage = view.requireViewById<IndicatorSeekBar>(R.id.horizontal_progress).progress
        view.requireViewById<TextView>(R.id.result_text_view).text =
            fragment.getString(R.string.percentage_result, percentage)
    }
}
