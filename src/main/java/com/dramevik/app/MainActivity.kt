/*
 * Hosts the calculator fragment as the window content and plants a Timber debug tree once per
 * process.
 */
package com.dramevik.app

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.dramevik.app.success_calculator.ForYouCalculatorFragment
import timber.log.Timber

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Timber's trees are global, so without this check a second activity instance would plant
        // another tree and log every line twice.
        if (Timber.treeCount == 0) {
            Timber.plant(Timber.DebugTree())
        }
        // A recreated activity gets its fragment back from the saved state
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(android.R.id.content, ForYouCalculatorFragment())
                .commit()
        }
    }
}
