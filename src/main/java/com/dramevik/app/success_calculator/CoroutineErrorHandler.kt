/*
 * Reports any uncaught coroutine failure from the calculator screen. It shows the network-error
 * string as a toast, but only while the fragment is attached, and logs the exception through
 * Timber either way.
 */
package com.dramevik.app.success_calculator

import android.widget.Toast
import com.dramevik.dubsmash.R
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import timber.log.Timber

class CoroutineErrorHandler(
    key: CoroutineContext.Key<*>,
    private val fragment: ForYouCalculatorFragment) :
    AbstractCoroutineContextElement(key),
    CoroutineExceptionHandler {

  override fun handleException(context: CoroutineContext, exception: Throwable) {

      // requireContext throws once the fragment is detached, hence the isAdded guard.
      if (fragment.isAdded)
          Toast.makeText(
              fragment.requireContext(),
              fragment.getString(R.string.no_internet_error),
              Toast.LENGTH_LONG
          ).show()

      Timber.e(exception)
  }
}
