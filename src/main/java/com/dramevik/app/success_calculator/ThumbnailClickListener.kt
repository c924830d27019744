/*
 * Handles clicks on two controls by mode. VIDEO opens a chooser for an mp4 document and reports
 * back to the fragment with request code 5. Any other mode shows the info dialog.
 */
package com.dramevik.app.success_calculator

import android.content.Intent
import android.view.View
import app.shared.core.calculator.info.InfoDialog

class ThumbnailClickListener(private val mode: Int, private val fragment: ForYouCalculatorFragment) :
    View.OnClickListener {

    companion object {
        const val VIDEO = 0
        const val IMAGE = 1
    }

    override fun onClick(view: View) {

        when (mode){
            VIDEO -> {

                fragment.showProgress()

                val intent = Intent()
                intent.type = "video/mp4"
                intent.action = Intent.ACTION_OPEN_DOCUMENT
                val chooserIntent = Intent.createChooser(intent, "Select Video")
                // The fragment's onActivityResult matches on this request code.
                fragment.startActivityForResult(chooserIntent, 5)

            }

            else -> {
                InfoDialog().show(fragment.parentFragmentManager, "info")
            }
        }


    }
}
