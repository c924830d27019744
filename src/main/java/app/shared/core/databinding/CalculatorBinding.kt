package app.shared.core.databinding

import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.warkiz.widget.IndicatorSeekBar
import com.warkiz.widget.IndicatorStayLayout
import de.hdodenhof.circleimageview.CircleImageView

/**
 * The views of fragment_for_you_calculator.
 */
class CalculatorBinding(
    val root: ConstraintLayout,
    val calculatorProgressBar: FrameLayout,
    val chooseVideoButton: Button,
    val guideline: Guideline,
    val horizontalProgress: IndicatorSeekBar,
    val horizontalProgressContainer: IndicatorStayLayout,
    val imageView: ImageView,
    val infoImageView: ImageView,
    val orText: TextView,
    val pasteButton: Button,
    val resultTextView: TextView,
    val textInputEditText: TextInputEditText,
    val textInputLayout: TextInputLayout,
    val thirdGuideline: Guideline,
    val thumbnailImageView: CircleImageView,
    val waitProgressBar: ProgressBar
)
