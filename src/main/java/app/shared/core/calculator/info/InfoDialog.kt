/*
 * A DialogFragment whose dialog is an alert with the info text and one OK button. The null click
 * listener means OK only dismisses it.
 */
package app.shared.core.calculator.info

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.dramevik.dubsmash.R

/**
 * Tells the user what the calculator screen does.
 */
class InfoDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setMessage(R.string.info_text)
            .setPositiveButton(android.R.string.ok, null)
            .create()
}
